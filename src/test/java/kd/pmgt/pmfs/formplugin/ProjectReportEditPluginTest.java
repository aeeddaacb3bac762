/*
 * Tests the project report edit form against records loaded from a JSON file, driving it the way a
 * user would: setValue on fields and rows, operations, confirm answers and detail views, then
 * reading the model, notifications and shown forms. Each test gets a store rebuilt from the file
 * and a newly opened form, so nothing carries over between tests. A setValue that raises a confirm
 * leaves the change pending until answerConfirm, which either restores the old value or applies
 * the new one. The helpers id, ids and indexRows turn model values into primary keys or compact
 * strings, so expected values can be written as plain lists.
 */
package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.DataStore;

class ProjectReportEditPluginTest {
    /**
     * FORM is the opened form id; APPROVAL and APPLY are the two projectsource values, and the
     * project F7 offers different records under each.
     */
    private static final String FORM = "pmfs_projectreport";
    private static final String APPROVAL = "pmas_proappf7";
    private static final String APPLY = "pmas_approval_apply_f7";

    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() throws Exception {
        // The store is cleared before loading because some tests change it
        // (kindWithoutControlSettingEmptiesIndexRowsAndTips deletes a setting), and those changes
        // must not reach later tests.
        DataStore.clear();
        // The path is resolved against the working directory; if the file is missing,
        // Files.readString throws and every test fails in setup.
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_projectreport/data.json")));
        // User and org are set before FormView.open because the new report's org is checked right
        // after opening.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(11L);
        view = FormView.open(FORM);
        model = view.getModel();
    }

    /**
     * Casts the field value to DynamicObject before taking its key, so an empty field throws
     * NullPointerException; empty fields are checked with assertNull instead.
     */
    private long id(String field) {
        return (Long) ((DynamicObject) model.getValue(field)).getPkValue();
    }

    /**
     * Keys of the rows the field's F7 lists, in list order; the asserts compare against List.of,
     * so order counts.
     */
    private List<Object> ids(String field) {
        return FormView.listRows(view.f7(field)).stream().map(DynamicObject::getPkValue).toList();
    }

    /** indexname id, declarevalue, indexwarnlight of each index row. */
    private List<String> indexRows() {
        // Each row becomes "index key, declared value, light"; stripTrailingZeros turns 10.00 into
        // "10", giving "300 10 risk", and a null light is printed as "null" by string
        // concatenation.
        return model.getEntryEntity("indexentry").stream().map(r -> r.getDynamicObject("indexname").getPkValue() + " "
                + r.getBigDecimal("declarevalue").stripTrailingZeros().toPlainString() + " " + r.getString("indexwarnlight")).toList();
    }

    @Test
    void newReportTakesCompanyOfCurrentOrg() {
        // setUp set the org to 11, yet the report's org is 10, so the form derives its org from
        // the current one instead of copying it.
        assertEquals(10L, id("org"));
    }

    @Test
    void f7FiltersProjectsBySourceAndSelfResearchByOrg() {
        view.setValue("projectsource", APPROVAL);
        // With source APPROVAL only projects 600 and 602 are offered; under APPLY only 700.
        assertEquals(List.of(600L, 602L), ids("project"));
        view.setValue("projectsource", APPLY);
        assertEquals(List.of(700L), ids("project"));
        // Checked while the source is APPLY.
        assertEquals(List.of(800L, 801L), ids("selfreserch"));
    }

    @Test
    void choosingApprovalFillsHeaderFundRowsAndLatestAuditedReport() {
        view.setValue("projectsource", APPROVAL);
        view.setValue("project", 600L);
        // The first project choice on an empty report raises no confirm; asking only starts once a
        // project is already filled.
        assertTrue(view.getConfirms().isEmpty());
        assertEquals("智慧园区", model.getValue("projectname"));
        assertEquals(10L, id("reportorg"));
        assertEquals(200L, id("projectkind"));
        assertEquals(11L, id("implementorg"));
        // compareTo ignores scale, so a stored 1000.00 still matches 1000.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("totalamount")));
        assertEquals("2年6月", model.getValue("investperiod"));
        DynamicObjectCollection fund = model.getEntryEntity("sourceentry");
        // The approval's two fund rows are copied into sourceentry.
        assertEquals(2, fund.size());
        assertEquals("自有资金", fund.get(0).getString("entryremark"));
        assertEquals(0, new BigDecimal("80").compareTo(fund.get(0).getBigDecimal("entryscale")));
        // latest audited report 1000 (not 1001): its index rows (light by the kind's setting) and research fields
        assertEquals(List.of("300 10 risk"), indexRows());
        assertEquals("市场充分", model.getValue("markresearch"));
        assertEquals(900L, id("feasreportorg"));
        // isself is read as Boolean.TRUE, not as a string or number.
        assertEquals(Boolean.TRUE, model.getValue("isself"));
    }

    @Test
    void choosingApplyFillsHeaderAndScalesFundRows() {
        view.setValue("projectsource", APPLY);
        view.setValue("project", 700L);
        assertEquals("新能源基地", model.getValue("projectname"));
        assertEquals(10L, id("reportorg"));
        assertEquals(201L, id("projectkind"));
        assertEquals("3年", model.getValue("investperiod"));
        DynamicObjectCollection fund = model.getEntryEntity("sourceentry");
        // The two fund rows get scales 60 and 40, which add up to 100.
        assertEquals(0, new BigDecimal("60").compareTo(fund.get(0).getBigDecimal("entryscale")));
        assertEquals(0, new BigDecimal("40").compareTo(fund.get(1).getBigDecimal("entryscale")));
        assertEquals(50L, fund.get(1).getDynamicObject("currency").getPkValue());
        // Project 700 has kind 201, which builds no index rows, matching
        // projectKindBuildsIndexRowsFromItsSetting.
        assertEquals(0, model.getEntryRowCount("indexentry"));
    }

    @Test
    void switchingProjectAsksNoRestoresYesReloadsClearingEmpties() {
        view.setValue("projectsource", APPROVAL);
        view.setValue("project", 600L);
        // Moving from one filled project to another asks first; get(0) reads the only pending
        // confirm, whose callback id is "projectCallBack".
        view.setValue("project", 602L);
        assertEquals("projectCallBack", view.getConfirms().get(0).callBackId());
        // No puts project 600 back with its header unchanged, and the restore itself raises no
        // further confirm.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(600L, id("project"));
        assertEquals("智慧园区", model.getValue("projectname"));
        assertTrue(view.getConfirms().isEmpty());

        // Asked again; this time Yes reloads the header from approval 602.
        view.setValue("project", 602L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("数据中心", model.getValue("projectname"));
        // end month before start month borrows a year
        assertEquals("1年6月", model.getValue("investperiod"));
        assertEquals(201L, id("projectkind"));

        // Clearing the project also asks; after Yes the header fields become null and both entries
        // lose all their rows.
        view.setValue("project", null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("projectname"));
        assertNull(model.getValue("projectkind"));
        assertEquals(0, model.getEntryRowCount("sourceentry"));
        assertEquals(0, model.getEntryRowCount("indexentry"));
    }

    @Test
    void changingProjectSourceEmptiesProjectData() {
        view.setValue("projectsource", APPROVAL);
        view.setValue("project", 600L);
        // Changing the source clears the data loaded for project 600; this test answers no
        // confirm.
        view.setValue("projectsource", APPLY);
        assertNull(model.getValue("projectname"));
        assertNull(model.getValue("reportorg"));
        assertEquals(0, model.getEntryRowCount("sourceentry"));
        assertEquals(0, model.getEntryRowCount("indexentry"));
    }

    @Test
    void choosingSelfResearchSetsSourceProjectAndEnabledSupplier() {
        // Choosing self research 800 sets the source to APPROVAL and the project to 600 without a
        // confirm, then loads the header as if 600 had been picked directly.
        view.setValue("selfreserch", 800L);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(APPROVAL, model.getValue("projectsource"));
        assertEquals(600L, id("project"));
        assertEquals("智慧园区", model.getValue("projectname"));
        // All four organization fields take the same record, 900.
        for (String org : List.of("feasreportorg", "riskcontrolorg", "legalproposalorg", "fulfilreportorg")) {
            assertEquals(900L, id(org), org);
        }
    }

    @Test
    void switchingSelfResearchAsksNoRestoresYesLoadsNewProject() {
        view.setValue("selfreserch", 800L);
        // Switching self research asks under its own callback id, separate from the project's.
        view.setValue("selfreserch", 801L);
        assertEquals("selfResearchCallBack", view.getConfirms().get(0).callBackId());
        // No restores 800 and leaves project 600 in place.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(800L, id("selfreserch"));
        assertEquals(600L, id("project"));

        view.setValue("selfreserch", 801L);
        // Yes loads self research 801, whose project is the apply record 700, so the source turns
        // to APPLY.
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(APPLY, model.getValue("projectsource"));
        assertEquals(700L, id("project"));
        assertEquals("新能源基地", model.getValue("projectname"));
    }

    @Test
    void projectKindBuildsIndexRowsFromItsSetting() {
        // A kind chosen with no project builds one row per index in its setting, each with
        // declared value 0 and no light.
        view.setValue("projectkind", 200L);
        assertEquals(List.of("300 0 null", "301 0 null"), indexRows());
        view.setValue("projectkind", 201L);
        assertEquals(0, model.getEntryRowCount("indexentry"));
    }

    @Test
    void declareValueLightsByStandardAndExcellent() {
        view.setValue("projectkind", 200L);
        // setValue takes field, value, row. The standard and excellent values come from kind 200's
        // setting for index 300 and lie between these inputs: 13 gives pass, 9 gives risk, 7 gives
        // nopass.
        view.setValue("declarevalue", 13, 0);
        assertEquals("pass", model.getValue("indexwarnlight", 0));
        view.setValue("declarevalue", 9, 0);
        assertEquals("risk", model.getValue("indexwarnlight", 0));
        view.setValue("declarevalue", 7, 0);
        assertEquals("nopass", model.getValue("indexwarnlight", 0));
        // no standard or excellent value: no light
        view.setValue("declarevalue", 5, 1);
        assertNull(model.getValue("indexwarnlight", 1));
    }

    @Test
    void viewLatestIndicatorRebuildsRowsFromKindSetting() {
        view.setValue("projectsource", APPROVAL);
        view.setValue("project", 600L);
        // Loading gave "300 10 risk"; row 0 is now set to 12 before the rebuild.
        view.setValue("declarevalue", 12, 0);
        assertTrue(view.runOperation("viewlatestincicator").isSuccess());
        // The rebuild keeps the entered 12 and lights it pass, then adds index 301 from the kind's
        // setting, which the load did not include.
        assertEquals(List.of("300 12 pass", "301 0 null"), indexRows());
        assertEquals(List.of("最新指标信息已获取。"), view.getNotifications("success"));
    }

    @Test
    void viewLatestIndicatorTipsWithoutKindOrIndexes() {
        // With no kind chosen, the operation only gives the first tip.
        view.runOperation("viewlatestincicator");
        assertEquals(List.of("请选择项目。"), view.getNotifications("tip"));

        // Kind 201 has no indexes, so a manually added row for index 300 gets the second tip, and
        // its one row is left untouched.
        view.setValue("projectkind", 201L);
        view.runOperation("newentry");
        view.setValue("indexname", 300L, 0);
        view.runOperation("viewlatestincicator");
        // Tips build up over the test, so the second one is read at index 1.
        assertEquals("该项目分类未维护考量指标信息，无数据更新。", view.getNotifications("tip").get(1));
        assertEquals(1, model.getEntryRowCount("indexentry"));
    }

    @Test
    void kindWithoutControlSettingEmptiesIndexRowsAndTips() {
        // Removes setting 401 from the store before any kind is chosen.
        DataStore.delete("pmbs_prokindctrlsetting", 401L);
        view.runOperation("newentry");
        view.setValue("indexname", 300L, 0);
        view.setValue("declarevalue", 5, 0);
        view.setValue("projectkind", 200L);
        view.setValue("projectkind", 201L);
        // Switching kinds removes the manually added row along with everything else.
        assertEquals(0, model.getEntryRowCount("indexentry"));
        view.runOperation("newentry");
        view.setValue("indexname", 300L, 0);
        view.setValue("declarevalue", 5, 0);
        // Without a setting, a declared value on kind 201 gets no light.
        assertNull(model.getValue("indexwarnlight", 0));
        view.runOperation("viewlatestincicator");
        assertEquals(List.of("该项目分类未维护考量指标信息，无数据更新。"), view.getNotifications("tip"));
    }

    @Test
    void viewDetailOpensTheApprovalApplyOrSelfResearch() {
        view.setValue("selfreserch", 800L);
        // Detail view of the project opens approval bill 600 in VIEW status; the form id depends
        // on the project's source.
        view.viewDetail("project");
        BillShowParameter shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(600L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());

        view.viewDetail("selfreserch");
        shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("pmfs_selfresearch", shown.getFormId());
        assertEquals(800L, shown.getPkId());

        // After switching to 801, whose source is APPLY, the project detail opens the apply form
        // for 700.
        view.setValue("selfreserch", 801L);
        view.answerConfirm(MessageBoxResult.Yes);
        view.viewDetail("project");
        shown = (BillShowParameter) view.getLastShownForm();
        assertEquals("pmas_approval_apply", shown.getFormId());
        assertEquals(700L, shown.getPkId());
    }
}
