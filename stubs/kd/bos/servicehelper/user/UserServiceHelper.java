// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/** User answers from the store: bos_user entry "entryentity" rows (dpt: basedata bos_org, ispartjob: boolean). */
public final class UserServiceHelper {
    /** The department of the user's first row that is not a part-time job; 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("ispartjob") && row.getDynamicObject("dpt") != null) {
                    return row.getLong("dpt_id");
                }
            }
        }
        return 0L;
    }
}
