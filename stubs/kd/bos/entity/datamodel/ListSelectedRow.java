// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.entity.datamodel;

/** A row picked in a list form. */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
