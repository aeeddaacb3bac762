// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/** Id generation (unique increasing longs from the store). */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DataStore.nextId();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.nextId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
