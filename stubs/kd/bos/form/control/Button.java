// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Button extends Control {
    public Button(String key, FormView view) {
        super(key, view);
    }
}
