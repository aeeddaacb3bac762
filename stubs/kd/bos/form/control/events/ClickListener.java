// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    /** The source of the event is the clicked control. */
    void click(EventObject evt);
}
