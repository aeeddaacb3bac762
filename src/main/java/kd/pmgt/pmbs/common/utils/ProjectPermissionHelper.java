package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permissions and org parameters from the store: pmbs_userperm (user, formid, permitem, org) grants a
 * permission item of a form to a user; pmbs_orgparam (org, paramkey, paramvalue) holds org parameters.
 */
public final class ProjectPermissionHelper {

    private ProjectPermissionHelper() {
    }

    /**
     * The current user's grant of a permission item ("new", "modify", ...) on a form: a map with "formid",
     * "permitem" and "orgids" (the orgs where it is granted), or an empty map when the user lacks it.
     */
    public static Map<String, Object> getPermObj(String formId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] grants = BusinessDataServiceHelper.load("pmbs_userperm", "user,formid,permitem,org",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("formid", "=", formId),
                        new QFilter("permitem", "=", permItem)});
        Map<String, Object> perm = new HashMap<>(4);
        if (grants.length == 0) {
            return perm;
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : grants) {
            DynamicObject org = grant.getDynamicObject("org");
            if (org != null && !orgIds.contains(OrgTreeUtils.idOf(org))) {
                orgIds.add(OrgTreeUtils.idOf(org));
            }
        }
        perm.put("formid", formId);
        perm.put("permitem", permItem);
        perm.put("orgids", orgIds);
        return perm;
    }

    /** The org pattern named by an org parameter: its value on the org or on its nearest superior; null when unset. */
    public static String getPatternIdByParam(long orgId, String paramKey) {
        Set<Long> seen = new HashSet<>();
        for (long org = orgId; org != 0L && seen.add(org); org = OrgTreeUtils.getParentId(org)) {
            DynamicObject[] params = BusinessDataServiceHelper.load("pmbs_orgparam", "org,paramkey,paramvalue",
                    new QFilter[] {new QFilter("org", "=", org), new QFilter("paramkey", "=", paramKey)});
            if (params.length > 0) {
                return params[0].getString("paramvalue");
            }
        }
        return null;
    }

    /** The given orgs and all orgs below them, kept to those of the org pattern (bos_org.orgpattern) when one is given. */
    public static List<Long> getAllSubOrgUnitsByPattern(String pattern, List<Long> orgIds, String viewNumber) {
        Set<Long> all = OrgTreeUtils.getSubOrgIds(orgIds);
        if (pattern == null || pattern.isEmpty() || all.isEmpty()) {
            return new ArrayList<>(all);
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,orgpattern",
                new QFilter[] {new QFilter("id", "in", all), new QFilter("orgpattern", "=", pattern)})) {
            result.add(OrgTreeUtils.idOf(org));
        }
        return result;
    }
}
