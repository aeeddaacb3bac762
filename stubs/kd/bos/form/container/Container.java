// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.container;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

/** A panel; clicks on it reach its click listeners. */
public class Container extends Control {
    public Container(String key, FormView view) {
        super(key, view);
    }
}
