/*
 * Covers the project-initialization helper: finding a project's initialization bill, checking
 * whether a WBS is in use, and importing split rows from JSON into an open form. The import
 * replaces existing rows, links children to parents by number, and resolves units and dates. A
 * failed import must still hand the form back to normal editing.
 */
package kd.pmgt.pmfs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.servicehelper.DataStore;

/** Executive initialization, referenced WBS and import of split rows. */
class ProjectInitializeHelperTest {

    /**
     * The helper comes from getInstance and is shared by all tests, and each test reloads the
     * store before using it.
     */
    private final ProjectInitializeHelper helper = ProjectInitializeHelper.getInstance();

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("src/test/resources/product-data.json")));
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void executiveAuditedHighestVersionAndReferencedWbs() {
        // Project 100 resolves to initialization 201. Project 101 has none, and a null project
        // gives null rather than an exception.
        assertEquals(201L, helper.getProjectInitialize(DataStore.get("pmas_project", 100L)).getPkValue());
        assertNull(helper.getProjectInitialize(DataStore.get("pmas_project", 101L)));
        assertNull(helper.getProjectInitialize(null));
        // WBS 701 and 702 count as referenced, and 703 does not.
        assertTrue(helper.checkWBSIsReferenced(701L) && helper.checkWBSIsReferenced(702L));
        assertFalse(helper.checkWBSIsReferenced(703L));
    }

    @Test
    void importReplacesRowsAndLinksChildrenToParents() {
        FormView view = FormView.open("pmfs_projectinitialize");
        // A blank row exists before the import, so a count of 2 afterwards shows that the rows are
        // replaced, not appended.
        view.getModel().createNewEntryRow("splitentry");
        helper.importTask2ModelEntry(view.getModel(), view, JSONArray.parseArray("[{\"splitentry_wbsnumber\":\"W1\"},"
                + "{\"splitentry_wbsnumber\":\"W1.1\",\"parentnumber\":\"W1\",\"splitentry_unit\":\"M\",\"splitentry_qty\":12.5,"
                + "\"splitentry_planendtime\":\"2024-03-01 18:00:00\"}]"));
        assertEquals(2, view.getModel().getEntryRowCount("splitentry"));
        DynamicObject parent = view.getModel().getEntryRowEntity("splitentry", 0);
        DynamicObject child = view.getModel().getEntryRowEntity("splitentry", 1);
        // The child's pid points at the row whose number matches its parentnumber W1, and its
        // resourcewbsid repeats its own id.
        assertEquals(parent.getLong("id"), child.getLong("pid"));
        assertEquals(child.getLong("id"), child.getLong("resourcewbsid"));
        // Level 2 and a non-leaf parent follow from the link. The unit text "M" is resolved to
        // unit record 50, and the date text to the exact instant.
        assertEquals(2, child.getInt("level"));
        assertFalse(parent.getBoolean("isleaf"));
        assertEquals(50L, child.getDynamicObject("splitentry_unit").getPkValue());
        assertEquals(java.sql.Timestamp.valueOf("2024-03-01 18:00:00").getTime(), child.getDate("splitentry_planendtime").getTime());
        // The success notice reports the number of imported rows, here 2.
        assertEquals("已导入2行项目拆分设置。", view.getNotifications("success").get(0));
    }

    @Test
    void importWithBadDateFailsAndLeavesInitMode() {
        FormView view = FormView.open("pmfs_projectinitialize");
        // The unparseable date "x" makes the import throw KDBizException, and no success notice is
        // posted.
        assertThrows(KDBizException.class, () -> helper.importTask2ModelEntry(view.getModel(), view,
                JSONArray.parseArray("[{\"splitentry_wbsnumber\":\"W1\",\"splitentry_planendtime\":\"x\"}]")));
        assertTrue(view.getNotifications("success").isEmpty());
        // Row 0 with W1 stays from the failed import. Giving row 1 the same number raises the
        // duplicate-number confirm, which shows the view has left its import mode.
        view.getModel().createNewEntryRow("splitentry");
        view.setValue("splitentry_wbsnumber", "W1", 1);
        assertEquals("WBS编码已存在。", view.getConfirms().get(0).message());
    }
}
