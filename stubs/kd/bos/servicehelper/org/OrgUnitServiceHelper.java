// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/** Org answers from the store: bos_org (name, number, parent: basedata bos_org, iscompany: boolean). */
public final class OrgUnitServiceHelper {
    /**
     * The company of an org: the org itself when it is a company, else the nearest ancestor (by "parent")
     * with iscompany. Map keys "id" (Long), "number", "name"; an empty map when there is none.
     * The two flags of the platform's signature do not change the answer here.
     */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean onlyCompanyView, boolean includeSelf) {
        Map<String, Object> map = new HashMap<>();
        Set<Object> seen = new HashSet<>();
        DynamicObject org = DataStore.get("bos_org", orgId);
        while (org != null && seen.add(org.getPkValue())) {
            if (org.getBoolean("iscompany")) {
                map.put("id", org.getLong("id"));
                map.put("number", org.getString("number"));
                map.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return map;
    }
}
