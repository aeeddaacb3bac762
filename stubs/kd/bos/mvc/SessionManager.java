// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.mvc;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;

/** The session of open pages: views by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of that page id (IFormView.getPageId()), or null. */
    public IFormView getView(String pageId) {
        return FormView.getView(pageId);
    }
}
