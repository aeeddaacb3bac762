package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The org tree: each bos_org record names its superior in "parent". The view number of the callers is
 * accepted for the platform's signature; the store holds one tree.
 */
public final class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    /** All superiors (parent, grand-parent, ...) of the given orgs, without the orgs themselves unless one is another's superior. */
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String viewNumber) {
        Set<Long> parents = new LinkedHashSet<>();
        Set<Long> level = new HashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject org : loadOrgs(new QFilter("id", "in", level))) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent != null && parents.add(idOf(parent))) {
                    next.add(idOf(parent));
                }
            }
            level = next;
        }
        return new ArrayList<>(parents);
    }

    /** The given orgs and all orgs below them. */
    public static Set<Long> getSubOrgIds(Collection<Long> orgIds) {
        Set<Long> all = new LinkedHashSet<>(orgIds);
        Set<Long> level = new HashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject org : loadOrgs(new QFilter("parent", "in", level))) {
                if (all.add(idOf(org))) {
                    next.add(idOf(org));
                }
            }
            level = next;
        }
        return all;
    }

    /** The superior of an org, or 0 for a root or an unknown org. */
    public static long getParentId(long orgId) {
        for (DynamicObject org : loadOrgs(new QFilter("id", "=", orgId))) {
            DynamicObject parent = org.getDynamicObject("parent");
            return parent == null ? 0L : idOf(parent);
        }
        return 0L;
    }

    /** The primary key of a record as long. */
    public static long idOf(DynamicObject obj) {
        return Long.parseLong(String.valueOf(obj.getPkValue()));
    }

    private static DynamicObject[] loadOrgs(QFilter filter) {
        return BusinessDataServiceHelper.load("bos_org", "id,parent", new QFilter[] {filter});
    }
}
