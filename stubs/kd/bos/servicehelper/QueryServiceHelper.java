// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Queries on the store. Results are whole objects (not flat rows), so getString("a.b") and getLong("x")
 * (pk of a referenced x) read them as they read a flat query row.
 */
public final class QueryServiceHelper {
    public static boolean exists(String entity, Object pk) {
        return DataStore.exists(entity, pk);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters, null).isEmpty();
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = DataStore.query(entity, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }
}
