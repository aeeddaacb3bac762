package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Tests the feasibility report bill (pmfs_reportbill) against the example data: bill 900 is
 * temp-saved, 901 submitted, and the current user is 1 in org 10.
 */
class FeasReportBillPluginTest {

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_reportbill/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
    }

    /**
     * Amounts are compared by compareTo, so scale is ignored (1000 equals 1000.00). Profit is in
     * minus out, e.g. 1500 - 1000 = 500.
     */
    private static void assertFigures(FormView view, int out, int in, int profit, int tasks, int results) {
        assertEquals(0, BigDecimal.valueOf(out).compareTo((BigDecimal) view.getModel().getValue("outestimate")));
        assertEquals(0, BigDecimal.valueOf(in).compareTo((BigDecimal) view.getModel().getValue("inestimate")));
        assertEquals(0, BigDecimal.valueOf(profit).compareTo((BigDecimal) view.getModel().getValue("profitestimate")));
        // Counts go through assertEquals(Object, Object), so the model must hold an Integer; a
        // Long would not equal it.
        assertEquals(tasks, view.getModel().getValue("tasknumbers"));
        assertEquals(results, view.getModel().getValue("resultnumbers"));
    }

    private static String kindLabel(FormView view) {
        return view.<Label>getControl("projectkind").getText();
    }

    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void fr1OpenTempSavedBillRefreshesFigures() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        assertEquals("智慧园区", view.getModel().getValue("projectname"));
        assertEquals("基建类", kindLabel(view));
        // only valid budgets of stage PREINSTALL_2; only feasibility tasks of published plans, forced results
        assertFigures(view, 1000, 1500, 500, 2, 2);
        // reportorg stays hidden unless the result is report.
        assertFalse(view.isVisible("reportorg"));
    }

    @Test
    void fr1SubmittedBillKeepsItsFiguresAndNoProjectShowsPlaceholders() {
        FormView view = FormView.open("pmfs_reportbill", 901L);
        assertEquals("基建类", kindLabel(view));
        // A submitted bill's stored zeros are not recomputed on open; a later save finds the
        // changed figures.
        assertFigures(view, 0, 0, 0, 0, 0);
        FormView empty = FormView.open("pmfs_reportbill");
        // Without a project, the name and kind show their placeholder texts.
        assertEquals("项目名称", empty.getModel().getValue("projectname"));
        assertEquals("项目分类", kindLabel(empty));
    }

    @Test
    void fr1ProjectIdParamKeptOnlyForEligibleProject() {
        // The projectId parameter is a string. An eligible project also fills currency and name.
        FormView view = FormView.open("pmfs_reportbill", null, Map.of("projectId", "101"));
        assertEquals(101L, pk(view.getModel().getValue("project")));
        assertEquals(7L, pk(view.getModel().getValue("currency")));
        assertEquals("数据中心", view.getModel().getValue("projectname"));
        // 100: already reported; 102: proposal stage not approved; 104: no feasibility stage status
        for (String id : List.of("100", "102", "104")) {
            FormView refused = FormView.open("pmfs_reportbill", null, Map.of("projectId", id));
            assertNull(refused.getModel().getValue("project"), id);
            assertEquals("项目名称", refused.getModel().getValue("projectname"));
        }
    }

    @Test
    void fr2NewBillReportPersonIsCurrentUser() {
        // reportperson follows whoever is the current user when the bill opens.
        assertEquals(1L, pk(FormView.open("pmfs_reportbill").getModel().getValue("reportperson")));
        RequestContext.get().setCurrUserId(2L);
        assertEquals(2L, pk(FormView.open("pmfs_reportbill").getModel().getValue("reportperson")));
    }

    @Test
    void fr3IndexF7NeedsProject() {
        FormView view = FormView.open("pmfs_reportbill");
        // Without a project, the index F7 opens nothing and reports an error.
        assertNull(view.f7("indexname", 0));
        assertEquals(List.of("请选择项目。"), view.getNotifications("error"));
        view.setValue("project", 101L);
        assertEquals("pmbs_index", view.f7("indexname", 0).getBillFormId());
    }

    @Test
    void fr3ReportPersonF7LimitedToOrgRange() {
        FormView view = FormView.open("pmfs_reportbill");
        ListShowParameter list = view.f7("reportperson");
        assertEquals(3, list.getF7Style());
        // Only users of the org range are listed, in this order.
        assertEquals(List.of(1L, 2L), FormView.listRows(list).stream().map(DynamicObject::getPkValue).toList());
        // the project's org joins the range
        view.setValue("project", 101L);
        assertEquals(3, FormView.listRows(view.f7("reportperson")).size());
    }

    @Test
    void fr4SaveRefusedWhenProjectAlreadyReported() {
        FormView view = FormView.open("pmfs_reportbill");
        view.setValue("project", 100L);
        for (String op : List.of("save", "submit")) {
            // Both operations are refused, each with its own tip, and nothing is stored: there are
            // still 2 bills.
            assertFalse(view.runOperation(op).isSuccess());
        }
        assertEquals(List.of("项目：智慧园区，已在申报中。", "项目：智慧园区，已在申报中。"), view.getNotifications("tip"));
        assertEquals(2, DataStore.all("pmfs_reportbill").size());
        // a first report of a project is saved; a second one is refused
        FormView first = FormView.open("pmfs_reportbill", null, Map.of("projectId", "101"));
        // The saved first report makes project 101 already reported for the next bill.
        assertTrue(first.runOperation("save").isSuccess());
        FormView second = FormView.open("pmfs_reportbill");
        second.setValue("project", 101L);
        assertFalse(second.runOperation("save").isSuccess());
        assertEquals(3, DataStore.all("pmfs_reportbill").size());
    }

    @Test
    void fr4SaveUpdatesChangedFiguresWithTip() {
        FormView view = FormView.open("pmfs_reportbill", 901L);
        assertTrue(view.runOperation("save").isSuccess());
        // Bill 901's stored figures differ from the current ones, so the save tips once and stores
        // out 300.
        assertEquals(List.of("可研指标数据发生变化，即将自动更新。"), view.getNotifications("tip"));
        assertEquals(0, new BigDecimal(300).compareTo(DataStore.get("pmfs_reportbill", 901L).getBigDecimal("outestimate")));
        // unchanged figures: no tip
        FormView same = FormView.open("pmfs_reportbill", 900L);
        assertTrue(same.runOperation("save").isSuccess());
        assertTrue(same.getNotifications("tip").isEmpty());
    }

    @Test
    void fr4AuditSetsApprovalResult() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        assertTrue(view.runOperation("submit").isSuccess());
        assertTrue(view.runOperation("audit").isSuccess());
        DynamicObject stored = DataStore.get("pmfs_reportbill", 900L);
        assertEquals("approval", stored.getString("approvalresult"));
        // Audit after submit sets status C and approval result approval.
        assertEquals("C", stored.getString("billstatus"));
    }

    @Test
    void fr5ValidUnsubmitRefreshesTheBill() {
        FormView view = FormView.open("pmfs_reportbill", 901L);
        assertTrue(view.runOperation("unsubmit").isSuccess());
        // reloaded as temp-saved: figures refreshed on binding
        assertEquals("A", view.getModel().getValue("billstatus"));
        // 0 in minus 300 out gives profit -300.
        assertFigures(view, 300, 0, -300, 0, 0);
    }

    @Test
    void fr5FailedSubmitDoesNotRefresh() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        view.setValue("fsresult", "report");
        view.setValue("reportorg", null);
        view.setValue("desc", "未保存的说明");
        // Submit fails because result report needs reportorg, now empty. The bill is not reloaded,
        // so the unsaved text stays and the stored status is still A.
        assertFalse(view.runOperation("submit").isSuccess());
        assertEquals("未保存的说明", view.getModel().getValue("desc"));
        assertEquals("A", DataStore.get("pmfs_reportbill", 900L).getString("billstatus"));
    }

    @Test
    void fr6ProjectChangeFillsAndClearingZeroes() {
        FormView view = FormView.open("pmfs_reportbill");
        view.setValue("project", 100L);
        assertEquals(7L, pk(view.getModel().getValue("currency")));
        assertEquals("智慧园区", view.getModel().getValue("projectname"));
        assertEquals("基建类", kindLabel(view));
        // Project 100 gives the same figures as bill 900.
        assertFigures(view, 1000, 1500, 500, 2, 2);
        List<DynamicObject> rows = view.getModel().getEntryEntity("indexentry");
        assertEquals(List.of(60L, 61L), rows.stream().map(r -> pk(r.get("indexname"))).toList());
        assertEquals(0, new BigDecimal(24).compareTo(rows.get(1).getBigDecimal("declarevalue")));
        assertEquals(0, new BigDecimal(30).compareTo(rows.get(1).getBigDecimal("standardindex")));

        view.setValue("project", null);
        // Clearing the project zeroes every figure and removes the index rows.
        assertFigures(view, 0, 0, 0, 0, 0);
        assertEquals(0, view.getModel().getEntryRowCount("indexentry"));
        assertEquals("项目分类", kindLabel(view));
    }

    @Test
    void fr7ReportResultTakesReportOrg() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        view.setValue("fsresult", "report");
        // Choosing report fills org 20 and makes it visible and required; any other result clears
        // and hides it.
        assertEquals(20L, pk(view.getModel().getValue("reportorg")));
        assertTrue(view.isVisible("reportorg"));
        assertTrue(view.isMustInput("reportorg"));

        view.setValue("fsresult", "pass");
        assertNull(view.getModel().getValue("reportorg"));
        assertFalse(view.isVisible("reportorg"));
        assertFalse(view.isMustInput("reportorg"));
    }

    @Test
    void fr7NoReportOrgSetRestoresResult() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        view.setValue("fsresult", "failed");
        // Org 11 has no report org setting, so report is refused with one tip and the earlier
        // result failed comes back.
        view.setValue("org", 11L);
        view.setValue("fsresult", "report");
        assertEquals("failed", view.getModel().getValue("fsresult"));
        assertFalse(view.isVisible("reportorg"));
        assertEquals(1, view.getNotifications("tip").size());
    }

    @Test
    void fr8IndexRowDuplicateRefusedAndValuesFromKindSetting() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        view.setValue("indexname", 60L, 1);
        // Index 60 already sits in row 0, so the duplicate is refused and row 1 keeps 61.
        assertEquals(List.of("存在同名的考量指标，请重新填写。"), view.getNotifications("tip"));
        assertEquals(61L, pk(view.getModel().getValue("indexname", 1)));

        // A declared value set before changing the index is reset to 0. Standard 95 and excellent
        // 99 come from the kind setting for index 62.
        view.setValue("declarevalue", 7, 1);
        view.setValue("indexname", 62L, 1);
        DynamicObject row = view.getModel().getEntryRowEntity("indexentry", 1);
        assertEquals(0, new BigDecimal(95).compareTo(row.getBigDecimal("standardindex")));
        assertEquals(0, new BigDecimal(99).compareTo(row.getBigDecimal("excellentindex")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("declarevalue")));

        view.setValue("indexname", null, 0);
        // Clearing the index zeroes its standard value.
        assertEquals(0, BigDecimal.ZERO.compareTo(view.getModel().getEntryRowEntity("indexentry", 0).getBigDecimal("standardindex")));
    }

    @Test
    void fr9PanelClicksOpenTheirForms() {
        FormView view = FormView.open("pmfs_reportbill", 900L);
        view.click("projectflex");
        // Each panel opens its own form: the kanban gets the application id, the plan monitor the
        // project id as text, and the budgets their bill ids.
        assertEquals(200L, (Object) view.getLastShownForm().getCustomParam("proAppId"));
        view.click("task");  // tasks exist: plan monitor list
        ListShowParameter monitor = (ListShowParameter) view.getLastShownForm();
        assertEquals("pmpt_proplanmonitortpl", monitor.getFormId());
        assertEquals("100", (Object) monitor.getCustomParam("proId"));
        view.click("resultflex");
        assertEquals("pmpt_proresulttrack", view.getLastShownForm().getFormId());
        view.click("outestimatelabel");
        assertEquals("700", ((BillShowParameter) view.getLastShownForm()).getPkId());
        view.click("inflex");
        assertEquals("pmas_inbudget", view.getLastShownForm().getFormId());
        assertEquals("701", ((BillShowParameter) view.getLastShownForm()).getPkId());
    }

    @Test
    void fr9KanbanRefusals() {
        FormView view = FormView.open("pmfs_reportbill");
        view.setValue("project", 101L);
        // Project 101 is not yet approved and 102 is rejected: each click gives a tip and opens
        // nothing.
        view.click("projectflex");
        view.setValue("project", 102L);
        view.click("projectflex");
        assertEquals(List.of("核准通过后，才能查看项目看板。", "项目立项审核未通过，无项目看板。"), view.getNotifications("tip"));
        view.setValue("project", 103L);
        view.click("projectflex");
        // For 103 the rejection comes as a message, not a tip, and no form has opened at all.
        assertEquals(List.of("项目立项审核未通过，无项目看板。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void fr9ProjectPlanByPlanStateAndPermissions() {
        FormView view = FormView.open("pmfs_reportbill");
        view.setValue("org", 10L);
        view.setValue("project", 101L);  // unaudited master plan: edit
        view.click("taskflex");
        FormShowParameter plan = view.getLastShownForm();
        assertEquals("pmpt_masterplan", plan.getFormId());
        assertEquals(OperationStatus.EDIT, plan.getStatus());
        assertEquals("500", ((BillShowParameter) plan).getPkId());
        view.setValue("project", 102L);  // no plan, calendar set: new
        view.click("task");
        assertEquals(OperationStatus.ADDNEW, view.getLastShownForm().getStatus());
        assertEquals("102", (Object) view.getLastShownForm().getCustomParam("projectId"));
        view.setValue("project", 103L);  // audited plan: monitor
        view.click("task");
        assertEquals("pmpt_proplanmonitortpl", view.getLastShownForm().getFormId());
        // One form opens per click: edit, new and monitor.
        assertEquals(3, view.getShownForms().size());

        // Without calendar 510, project 102 has neither its own nor a default calendar, so the new
        // plan is refused.
        DataStore.delete("pmpt_projworkcalendarset", 510L);
        view.setValue("project", 102L);
        view.click("task");
        // User 2 gets the permission tips instead: first for new on 102, though the calendar is
        // still missing, then for modify on 101. No further form opens.
        RequestContext.get().setCurrUserId(2L);
        view.click("task");
        view.setValue("project", 101L);
        view.click("task");
        assertEquals(List.of("项目日历未设置，且无默认项目日历。", "无新增“项目计划”的权限，请联系项目经理。",
                "无修改“项目计划”的权限，请与项目经理联系。"), view.getNotifications("tip"));
        assertEquals(3, view.getShownForms().size());
    }

    @Test
    void fr9DefaultCalendarAllowsNewPlan() {
        // Calendar 510 turned into the default one (no project, version default) lets project 102
        // open a new master plan without a tip.
        DynamicObject calendar = DataStore.get("pmpt_projworkcalendarset", 510L);
        calendar.set("project", null);
        calendar.set("version", "default");
        SaveServiceHelper.save(new DynamicObject[]{calendar});
        FormView view = FormView.open("pmfs_reportbill");
        view.setValue("org", 10L);
        view.setValue("project", 102L);
        view.click("task");
        assertEquals("pmpt_masterplan", view.getLastShownForm().getFormId());
        assertTrue(view.getNotifications("tip").isEmpty());
    }
}
