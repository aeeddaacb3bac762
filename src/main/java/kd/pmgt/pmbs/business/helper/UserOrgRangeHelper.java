package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/** A user's org range: the departments of the user (bos_user entryentity.dpt) and every org below them. */
public final class UserOrgRangeHelper {

    private UserOrgRangeHelper() {
    }

    /** The org ids of the user's range; empty when the user has no department. */
    public static List<Long> getUserOrgRanges(long userId) {
        Set<Long> depts = new LinkedHashSet<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt",
                new QFilter[] {new QFilter("id", "=", userId)})) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                DynamicObject dpt = row.getDynamicObject("dpt");
                if (dpt != null) {
                    depts.add(OrgTreeUtils.idOf(dpt));
                }
            }
        }
        return new ArrayList<>(OrgTreeUtils.getSubOrgIds(depts));
    }

    /**
     * Filter on persons (bos_user) belonging to the user's org range, plus the org of the project
     * (pmas_project.pmascreateorg) when projectId is not 0; null when the range is empty.
     */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        Set<Long> range = new LinkedHashSet<>(getUserOrgRanges(userId));
        if (projectId != 0L) {
            for (DynamicObject project : BusinessDataServiceHelper.load("pmas_project", "id,pmascreateorg",
                    new QFilter[] {new QFilter("id", "=", projectId)})) {
                DynamicObject org = project.getDynamicObject("pmascreateorg");
                if (org != null) {
                    range.add(OrgTreeUtils.idOf(org));
                }
            }
        }
        return range.isEmpty() ? null : new QFilter("entryentity.dpt.id", "in", new ArrayList<>(range));
    }
}
