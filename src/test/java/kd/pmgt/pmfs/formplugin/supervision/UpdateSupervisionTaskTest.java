/*
 * Runs the supervision background task against a supervision data file and checks what it writes.
 * It creates, updates or reverses finish records per linked business bill, sets warning lights on
 * each supervision item and on the record, completes the linked task with a task report and
 * attachment, and sets or clears scan-end flags. Each test rebuilds the store and context,
 * sometimes edits records first through change, DataStore.put or loadJson, then calls runTask and
 * reads the results. The helpers finishes and row look up finish records by business bill id and
 * entry rows by position.
 */
package kd.pmgt.pmfs.formplugin.supervision;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

class UpdateSupervisionTaskTest {

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/supervision/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
    }

    private static void runTask() {
        // execute gets an empty parameter map and the current RequestContext, so setUp must set
        // user and org before any run.
        new UpdateSupervisionTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static List<DynamicObject> finishes(Object bizBillId) {
        // bizbillid is compared as a string, so a numeric id such as 901 is matched as "901".
        return DataStore.query("pmfs_supervisionfinish", new QFilter[] {new QFilter("bizbillid", "=", String.valueOf(bizBillId))}, null);
    }

    private static DynamicObject row(long recordId, int index) {
        // The index is the row's position in superentryentity as stored.
        return DataStore.get("pmfs_supervisperform", recordId).getDynamicObjectCollection("superentryentity").get(index);
    }

    /**
     * Reads, sets and puts the record straight back into the store, without the save service.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject o = DataStore.get(entity, id);
        o.set(field, value);
        DataStore.put(o);
    }

    @Test
    void st1TaskUpdatesFinishRecordsItemsTaskAndProject() {
        runTask();
        // Bill 901 had no finish record, so one is created for work item 601, with org and create
        // org taken from the context org 10.
        DynamicObject created = finishes(901).get(0);
        assertEquals(601L, created.get("workitem_id"));
        assertEquals("OB-001", created.getString("bizbillno"));
        assertEquals("system", created.getString("datasource"));
        assertEquals("audit", created.getString("identificationtype"));
        assertEquals(10L, created.get("org_id"));
        assertEquals(10L, created.get("createorg_id"));
        assertEquals(ObjectConverter.getDate("2024-06-20 10:00:00"), created.getDate("actualendtime"));
        // Record 951 already existed, so only its end time moves.
        DynamicObject updated = DataStore.get("pmfs_supervisionfinish", 951L);
        assertEquals(ObjectConverter.getDate("2024-07-10 10:00:00"), updated.getDate("actualendtime"));
        // Record 952 is reversed: its type becomes unaudit, its end time is cleared and its
        // description is set.
        DynamicObject reversed = DataStore.get("pmfs_supervisionfinish", 952L);
        assertEquals("unaudit", reversed.getString("identificationtype"));
        assertNull(reversed.getDate("actualendtime"));
        assertEquals("后台任务扫描自动生成。", reversed.getString("description"));
        // Bills 902 and 903 already had finish records, and the run adds none, leaving exactly one
        // each.
        assertTrue(finishes(902).size() == 1 && finishes(903).size() == 1, "no duplicates of known bills");
        // a supervised bill type (pmas_budget) read by its audit date
        assertEquals(604L, finishes(921).get(0).get("workitem_id"));
        assertEquals("ontimefinish", row(500, 3).getString("itemwarninglight"));

        // The item stores the linked bill id as text.
        assertEquals("901", row(500, 0).getString("relatebizbillids"));
        assertEquals("ontimefinish", row(500, 0).getString("itemwarninglight"));
        // Row 1 finishes on 2024-07-10 and is lit overduefinish; row 2 has no end time and is lit
        // overdueunfinish, the same light the record gets.
        assertEquals(ObjectConverter.getDate("2024-07-10 10:00:00"), row(500, 1).getDate("actualendtime"));
        assertEquals("overduefinish", row(500, 1).getString("itemwarninglight"));
        assertNull(row(500, 2).getDate("actualendtime"));
        assertEquals("overdueunfinish", row(500, 2).getString("itemwarninglight"));
        DynamicObject record = DataStore.get("pmfs_supervisperform", 500L);
        assertEquals("overdueunfinish", record.getString("prowarninglight"));
        assertEquals(Boolean.FALSE, record.get("billscanend"));

        DynamicObject task = DataStore.get("pmpt_task", 801L);
        // The task is completed at 100 percent with the end time of bill 901.
        assertEquals(0, BigDecimal.valueOf(100).compareTo(task.getBigDecimal("percent")));
        assertEquals(ObjectConverter.getDate("2024-06-20 10:00:00"), task.getDate("realendtime"));
        assertEquals("ontimecomplete", task.getString("completionstatus"));
        assertEquals(-5, task.getInt("realtimedeviation"));
        List<DynamicObject> reports = DataStore.all("pmpt_taskreport");
        // One task report is created for task 801, in status B.
        assertEquals(1, reports.size());
        assertEquals(801L, reports.get(0).get("task_id"));
        assertEquals("B", reports.get(0).getString("billstatus"));
        List<DynamicObject> files = DataStore.query("bos_attachment",
                new QFilter[] {new QFilter("fbilltype", "=", "pmpt_taskreport")}, null);
        assertEquals(1, files.size());
        // The attachment is tied to the report through finterid, which holds the report's key as
        // text.
        assertEquals(String.valueOf(reports.get(0).getPkValue()), files.get(0).getString("finterid"));
        assertEquals("预算说明.pdf", files.get(0).getString("fattachmentname"));
    }

    @Test
    void itemLinkingTwoNewBillsGivesEachFinishRecordItsOwnNumber() throws Exception {
        // loadJson adds budget bill 922 without clearing the store, so one run must create finish
        // records for both 921 and 922.
        DataStore.loadJson("{\"pmas_budget\": [{\"id\": 922, \"billno\": \"BG-022\", \"billstatus\": \"C\", \"project\": 100,"
                + " \"isvalid\": true, \"creator\": 1, \"auditdate\": \"2024-06-26 10:00:00\"}]}");
        runTask();
        assertNotEquals(finishes(921).get(0).getString("billno"), finishes(922).get(0).getString("billno"));
    }

    @Test
    void financiallyClosedProjectsEndScanningUntilReopened() {
        runTask();
        // Record 510 was scan-ended before the run, so its bill 911 gets no finish record and the
        // record no light.
        assertTrue(finishes(911).isEmpty(), "510 was scan-ended: not scanned");
        assertNull(DataStore.get("pmfs_supervisperform", 510L).get("prowarninglight"));
        DynamicObject closed = DataStore.get("pmfs_supervisperform", 520L);
        // Record 520 and its row 0 are marked scan-ended by this run, after its bill 912 got a
        // finish record.
        assertEquals(Boolean.TRUE, closed.get("billscanend"));
        assertEquals(Boolean.TRUE, row(520, 0).get("scanend"));
        assertEquals(1, finishes(912).size());
        assertEquals("ontimefinish", closed.getString("prowarninglight"));

        // Bill 912's audit date and execution status 82 are changed before a second run.
        change("pmas_outbudget", 912L, "auditdate", ObjectConverter.getDate("2024-06-01"));
        change("pmsc_projectexecstatus", 82L, "newstatus", DataStore.reference("bd_projectstatus", 9001L));
        runTask();
        // After the change, 912's finish record gets a new end time, 510's scan end is cleared,
        // and bill 911 gets a finish record.
        assertEquals(ObjectConverter.getDate("2024-06-02 10:00:00"), finishes(912).get(0).getDate("actualendtime"));
        assertEquals(Boolean.FALSE, DataStore.get("pmfs_supervisperform", 510L).get("billscanend"));
        assertEquals(ObjectConverter.getDate("2024-06-01 10:00:00"), finishes(911).get(0).getDate("actualendtime"));
    }

    @Test
    void itemsFinishedByTaskReportOrHiddenAreLeftAlone() {
        // Task 801 is already at 100 percent and item 2 is hidden before the run.
        change("pmpt_task", 801L, "percent", BigDecimal.valueOf(100));
        DynamicObject record = DataStore.get("pmfs_supervisperform", 500L);
        record.getDynamicObjectCollection("superentryentity").get(2).set("hiddendata", true);
        DataStore.put(record);
        runTask();
        // Neither item is touched: no finish record for 901, no end time on row 0, no task report,
        // and 952 stays audit.
        assertTrue(finishes(901).isEmpty());
        assertNull(row(500, 0).getDate("actualendtime"));
        assertTrue(DataStore.all("pmpt_taskreport").isEmpty());
        assertEquals("audit", DataStore.get("pmfs_supervisionfinish", 952L).getString("identificationtype"));
    }

    @Test
    void itemWithoutSystemBillReversesItsRecordsAndKeepsManualEndTime() {
        // Adds a manual finish record 953 for work item 603 and clears item 2's sysbill before the
        // run.
        DataStore.loadJson("{\"pmfs_supervisionfinish\": [{\"id\": 953, \"billstatus\": \"C\", \"workitem\": 603,"
                + " \"actualendtime\": \"2024-06-10\", \"datasource\": \"manual\"}]}");
        DynamicObject record = DataStore.get("pmfs_supervisperform", 500L);
        record.getDynamicObjectCollection("superentryentity").get(2).set("sysbill", null);
        DataStore.put(record);
        runTask();
        DynamicObject reversed = DataStore.get("pmfs_supervisionfinish", 952L);
        assertEquals("unaudit", reversed.getString("identificationtype"));
        // 952 is reversed as before, but its description carries an extra note about the system
        // bill change.
        assertEquals("后台任务扫描自动生成。（注：该完成记录系统单据发生变更。）", reversed.getString("description"));
        // Item 2 takes the end time of manual record 953 and is lit ontimefinish.
        assertEquals(ObjectConverter.getDate("2024-06-10"), row(500, 2).getDate("actualendtime"));
        assertEquals("ontimefinish", row(500, 2).getString("itemwarninglight"));
    }
}
