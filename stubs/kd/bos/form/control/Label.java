// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Label extends Control {
    private String text;

    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        this.text = text;
        view.logShown("[label] " + key + " " + text);
    }

    public String getText() {
        return text;
    }
}
