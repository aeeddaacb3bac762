// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.field;

import kd.bos.form.FormView;

public class DateTimeEdit extends FieldEdit {
    public DateTimeEdit(String key, FormView view) {
        super(key, view);
    }
}
