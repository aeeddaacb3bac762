// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.field;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }
}
