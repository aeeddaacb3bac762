// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.events;

import java.util.EventObject;

/** Click on a hyperlink cell of an entry grid (the source). */
public class HyperLinkClickEvent extends EventObject {
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
