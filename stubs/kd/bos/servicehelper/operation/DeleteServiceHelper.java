// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/** Deletes records from the store (pks, or the objects themselves). */
public final class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        delete(type.getName(), pks);
    }

    public static void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(entity, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        }
    }
}
