// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.db;

import kd.bos.orm.ORM;

/** Database helpers: id generation. */
public final class DB {
    private DB() {
    }

    public static long genLongId(String table) {
        return ORM.create().genLongId(table);
    }

    public static long[] genLongIds(String table, int count) {
        return ORM.create().genLongIds(table, count);
    }
}
