// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.db;

import kd.bos.orm.ORM;

/** Database helpers: id generation. */
public final class DB {
    public static long[] genLongIds(String table, int count) {
        return ORM.create().genLongIds(table, count);
    }
}
