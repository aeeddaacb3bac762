/*
 * Checks org ranges, org-tree walks, permission lookups and report-org selection against the
 * shared product data set. Each test reloads that data and acts as user 1, since the permission
 * helpers read the current user from the request context.
 */
package kd.pmgt.pmbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;

/** Org ranges, org tree, permissions and report org (orgs 1 > 2 > 3, 1 > 4, root 5). */
class OrgRangeAndPermissionTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("src/test/resources/product-data.json")));
        // The user is reset for every test because one test switches to user 2.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * A TreeSet drops order and duplicates, and Set.equals then compares it with Set.of by content
     * alone.
     */
    private static Set<Object> set(Collection<?> ids) {
        return new TreeSet<>(ids);
    }

    @Test
    void userRangeIsDepartmentsAndBelowPlusTheProjectOrg() {
        // User 1's own range is orgs 2 and 3. The filter for project 100, tested against every
        // bos_user, passes users 1, 2 and 3.
        assertEquals(Set.of(2L, 3L), set(UserOrgRangeHelper.getUserOrgRanges(1L)));
        QFilter persons = UserOrgRangeHelper.loadUserOrgRanges(1L, 100L);
        assertEquals(Set.of(1L, 2L, 3L), set(DataStore.all("bos_user").stream().filter(persons::test).map(u -> u.getPkValue()).toList()));
        // An unknown user with project 0 yields no filter at all, rather than an empty one.
        assertNull(UserOrgRangeHelper.loadUserOrgRanges(9L, 0L));
    }

    @Test
    void orgTreePatternAndPermissions() {
        // Walking up from org 3 in view "15" returns its ancestors 1 and 2, but not 3 itself.
        assertEquals(Set.of(1L, 2L), set(OrgTreeUtils.getParentByOrgIds(List.of(3L), "15")));
        assertEquals("2", ProjectPermissionHelper.getPatternIdByParam(3L, "orgseparate"));
        // Root org 5 has no pattern for this parameter, so null comes back.
        assertNull(ProjectPermissionHelper.getPatternIdByParam(5L, "orgseparate"));
        // With pattern "2", only orgs 2 and 3 lie under org 1. With no pattern, every org below 1
        // is returned, plus 1 itself.
        assertEquals(Set.of(2L, 3L), set(ProjectPermissionHelper.getAllSubOrgUnitsByPattern("2", List.of(1L), "15")));
        assertEquals(Set.of(1L, 2L, 3L, 4L), set(ProjectPermissionHelper.getAllSubOrgUnitsByPattern(null, List.of(1L), "15")));
        // User 1 may modify master plans only in org 2 and has no right to create them. User 2 has
        // neither right.
        assertEquals(List.of(2L), ProjectPermissionHelper.getPermObj("pmpt_masterplan", "modify").get("orgids"));
        assertTrue(ProjectPermissionHelper.getPermObj("pmpt_masterplan", "new").isEmpty());
        RequestContext.get().setCurrUserId(2L);
        assertTrue(ProjectPermissionHelper.getPermObj("pmpt_masterplan", "modify").isEmpty());
    }

    @Test
    void reportOrgOfTheMostSpecificSettingOfTheOrg() {
        // Org 2 resolves to 4, 1 or 5, depending on the first argument and the bill type. A null
        // first argument gives 1, and org 3 gives null.
        assertEquals(4L, ReportConfigUtils.gainReportorg("60", "2", "pmfs_reportbill").getPkValue());
        assertEquals(1L, ReportConfigUtils.gainReportorg("60", "2", "pmfs_majorapproval").getPkValue());
        assertEquals(5L, ReportConfigUtils.gainReportorg("61", "2", "pmfs_reportbill").getPkValue());
        assertEquals(1L, ReportConfigUtils.gainReportorg(null, "2", "pmfs_reportbill").getPkValue());
        assertNull(ReportConfigUtils.gainReportorg("60", "3", "pmfs_reportbill"));
    }
}
