// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Row click on an entry grid or card entry (the source). */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
