// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/** Writes objects to the store; missing ids (also of entry rows) are assigned to the given objects. */
public final class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DataStore.put(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
