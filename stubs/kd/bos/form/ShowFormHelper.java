// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list form of the entity formId for selection. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.setShowApproved(showApproved);
        return p;
    }
}
