// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form.events;

import java.util.EventObject;

/** Click on a hyperlink cell of an entry grid (the source). */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
