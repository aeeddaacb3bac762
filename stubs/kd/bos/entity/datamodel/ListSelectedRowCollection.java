// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Rows picked in a list form: the return data of a closed list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public static ListSelectedRowCollection of(Object... pks) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (Object pk : pks) {
            c.add(new ListSelectedRow(pk));
        }
        return c;
    }
}
