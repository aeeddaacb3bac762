/*
 * Drives the major-approval bill through the test FormView with example data. The bill holds one
 * card per project, and each card has result sub-rows, attachments and index rows copied from
 * chosen new report bills. The result chosen in a sub-row drives the card label, the approval
 * result, and whether a report org is shown and required. Panel clicks and the card hyperlink open
 * the project's other forms, and the F7 lists are limited to the user's org range. Each test
 * reloads the data as user 1 in org 10.
 */
package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

class MajorapprovalBillPluginTest {
    private static final String FORM = "pmfs_majorapproval";

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_majorapproval/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
    }

    /**
     * Maps rows to primary keys while keeping the list order, so the order is asserted too.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * The generic getControl infers CardEntry from the return type.
     */
    private static CardEntry subCard(FormView view) {
        return view.getControl("subentryentity");
    }

    @Test
    void newBillApprovalPersonIsCurrentUser() {
        FormView view = FormView.open(FORM);
        // A new bill takes the current user as its approval person.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("approvalperson")).getPkValue());
    }

    @Test
    void openSelectsFirstCardFillsNamesAndShowsPanels() {
        FormView view = FormView.open(FORM, 800L);
        IDataModel model = view.getModel();
        // Opening the bill selects the first card and fills in each card's project name.
        assertArrayEquals(new int[]{0}, view.getDataModel().getSelectedRows("listmodelentry"));
        assertEquals("数据中心", model.getValue("proname", 0));
        assertEquals("智能工厂", model.getValue("proname", 1));
        assertTrue(view.isVisible("indexpanel"));
        // card 0 is "report": report org shown and required, approval result hidden before audit
        assertTrue(subCard(view).isChildVisible(0, "reportorg"));
        assertFalse(subCard(view).isChildVisible(0, "approvalresult"));
        assertEquals(Boolean.TRUE, view.getControlMetadata("reportorg").get("mi"));
        // A new bill has no cards and hides the index panel.
        assertFalse(FormView.open(FORM).isVisible("indexpanel"));
        // audited bill: the approval result of a reported card is shown
        DynamicObject bill = DataStore.get(FORM, 800L);
        // Storing status C makes the next open treat the bill as audited, which reveals the
        // approval result of the reported card.
        bill.set("billstatus", "C");
        DataStore.put(bill);
        assertTrue(subCard(FormView.open(FORM, 800L)).isChildVisible(0, "approvalresult"));
    }

    @Test
    void addproNeedsOrgThenAddsCardsFromChosenReports() {
        FormView view = FormView.open(FORM);
        // Without an org, the operation is cancelled with a tip and no list opens.
        assertEquals("cancelled", view.runOperation("addpro").getMessage());
        assertEquals(List.of("请选择可研审核组织。"), view.getNotifications("tip"));
        assertTrue(view.getShownForms().isEmpty());

        view.setValue("org", 1L);
        view.runOperation("addpro");
        ListShowParameter list = (ListShowParameter) view.getOpenShownForm("addpro");
        assertEquals("pmfs_newreportbill", list.getBillFormId());
        // For org 1, the multi-select list of new report bills offers 600 and 601.
        assertTrue(list.isMultiSelect());
        assertEquals(List.of(600L, 601L), ids(FormView.listRows(list)));

        view.closeShownForm("addpro", ListSelectedRowCollection.of(600L, 601L));
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("listmodelentry"));
        // Both chosen reports become cards, and the last one added is selected.
        assertArrayEquals(new int[]{1}, view.getDataModel().getSelectedRows("listmodelentry"));
        DynamicObject card = model.getEntryRowEntity("listmodelentry", 0);
        assertEquals("智慧园区", card.getString("proname"));
        assertEquals("pass", card.getString("prolabel"));
        assertEquals(600L, card.getDynamicObject("reportbill").getPkValue());
        DynamicObject sub = card.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("pass", sub.getString("proresult"));
        assertEquals(100L, sub.getDynamicObject("projectname").getPkValue());
        // The sub-row copies the result, project, profit estimate, task count, report org, person
        // and description from report 600.
        assertEquals(0, new BigDecimal(200).compareTo(sub.getBigDecimal("profitestimate")));
        assertEquals(5, sub.getInt("tasknumbers"));
        assertEquals(10L, sub.getDynamicObject("proreportorg").getPkValue());
        assertEquals(2L, sub.getDynamicObject("proreportpson").getPkValue());
        assertEquals("技术可行", sub.getString("tecdesc"));
        // attachments of the feasibility report 700, as new rows with new ids
        DynamicObject att = sub.getDynamicObjectCollection("attachmentfield").get(0);
        assertEquals(50L, att.getDynamicObject("fbasedataid").getPkValue());
        // Copied attachments get fresh ids above 1000000, so the source rows are not shared.
        assertTrue(att.getLong("id") > 1000000L);
        DynamicObject index = card.getDynamicObjectCollection("subindexentry").get(0);
        assertEquals(40L, index.getDynamicObject("indexname").getPkValue());
        // Index rows carry each index and its light over from the report.
        assertEquals("pass", index.getString("indexwarnlight"));
        // a report made by another approval bill (601 of bill 800): attachments of that bill's card
        DynamicObject sub2 = model.getEntryRowEntity("listmodelentry", 1).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(51L, sub2.getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getPkValue());
        // The report org stays hidden for the selected card's first sub-row.
        assertFalse(subCard(view).isChildVisible(0, "reportorg"));
    }

    @Test
    void addproOfAProjectWithoutAuditedFeasibilityReportAddsCardWithoutIndexRows() {
        // Removing report 701 leaves the project of 601 without an audited feasibility report. Its
        // card is still added, but with no index rows.
        DataStore.delete("pmfs_reportbill", 701L);
        FormView view = FormView.open(FORM);
        view.setValue("org", 1L);
        view.runOperation("addpro");
        view.closeShownForm("addpro", ListSelectedRowCollection.of(601L));
        DynamicObject card = view.getModel().getEntryRowEntity("listmodelentry", 0);
        assertEquals(601L, card.getDynamicObject("reportbill").getPkValue());
        assertTrue(card.getDynamicObjectCollection("subindexentry").isEmpty());
    }

    @Test
    void addproListLeavesOutProjectsOnCardsOtherOrgsOldAndUnauditedReports() {
        FormView view = FormView.open(FORM, 800L);
        view.runOperation("addpro");
        // From bill 800, only 606 is offered, and closing the list with null adds no card.
        assertEquals(List.of(606L), ids(FormView.listRows((ListShowParameter) view.getOpenShownForm("addpro"))));
        view.closeShownForm("addpro", null);
        assertEquals(2, view.getModel().getEntryRowCount("listmodelentry"));
    }

    @Test
    void deleteproRemovesCardsDeletesCurrentReportsAndRestoresSources() {
        FormView view = FormView.open(FORM, 800L);
        view.selectRows("listmodelentry", 0);
        view.runOperation("deletepro");
        // The confirm names the selected card's project, and No keeps both cards.
        assertTrue(view.getConfirms().get(0).message().contains("数据中心"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(2, view.getModel().getEntryRowCount("listmodelentry"));

        view.runOperation("deletepro");
        // Yes removes card 0, deletes its report 601 and sets isnew on source 603 again.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("listmodelentry"));
        assertEquals("智能工厂", view.getModel().getValue("proname", 0));
        assertNull(DataStore.get("pmfs_newreportbill", 601L));
        assertTrue(DataStore.get("pmfs_newreportbill", 603L).getBoolean("isnew"));
    }

    @Test
    void deleteproWithoutSelectionAsksNothing() {
        FormView view = FormView.open(FORM, 800L);
        // With no row selected, deletepro asks nothing.
        view.selectRows("listmodelentry");
        view.runOperation("deletepro");
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void proresultSetsLabelApprovalResultAndReportOrg() {
        FormView view = FormView.open(FORM, 800L);
        IDataModel model = view.getModel();
        // The failed result sets the label and the approval result to failed. It also clears the
        // report org and makes it hidden and optional.
        view.setValue("proresult", "failed", 0, 0);
        assertEquals("failed", model.getValue("prolabel", 0));
        assertEquals("failed", model.getValue("approvalresult", 0, 0));
        assertNull(model.getValue("reportorg", 0, 0));
        assertFalse(subCard(view).isChildVisible(0, "reportorg"));
        assertEquals(Boolean.FALSE, view.getControlMetadata("reportorg").get("mi"));

        // The report result sets the label to report and the approval result to approval. It fills
        // in report org 1 and shows it.
        view.setValue("proresult", "report", 0, 0);
        assertEquals("report", model.getValue("prolabel", 0));
        assertEquals("approval", model.getValue("approvalresult", 0, 0));
        assertEquals(1L, ((DynamicObject) model.getValue("reportorg", 0, 0)).getPkValue());
        assertTrue(subCard(view).isChildVisible(0, "reportorg"));
    }

    @Test
    void proresultReportWithoutSettingTipsAndRestoresResult() {
        FormView view = FormView.open(FORM, 800L);
        // Sub-row 1 has no report-org setting, so a tip about the setting appears, the result
        // reverts to pass and no org is set.
        view.setValue("proresult", "report", 0, 1);
        assertTrue(view.getNotifications("tip").get(0).contains("上报组织设置"));
        assertEquals("pass", view.getModel().getValue("proresult", 0, 1));
        assertNull(view.getModel().getValue("reportorg", 0, 1));
    }

    @Test
    void cardRowClickShowsThatCardsResultPanel() {
        FormView view = FormView.open(FORM, 800L);
        // Clicking a card redraws the result panel for that card, including whether the report org
        // is required.
        view.rowClick("listmodelentry", 1);
        assertFalse(subCard(view).isChildVisible(0, "reportorg"));
        assertEquals(Boolean.FALSE, view.getControlMetadata("reportorg").get("mi"));
        view.rowClick("listmodelentry", 0);
        assertTrue(subCard(view).isChildVisible(0, "reportorg"));
        assertEquals(Boolean.TRUE, view.getControlMetadata("reportorg").get("mi"));
    }

    @Test
    void panelClicksAndHyperlinkOpenTheProjectsForms() {
        FormView view = FormView.open(FORM, 800L);
        // Each panel opens a form for card 0's project. These are the kanban with approval 900,
        // the plan monitor with project id as the string 101, result tracking, and the two
        // estimate bills with pks as the strings 950 and 951.
        view.click("projectnamepanela");
        FormShowParameter kanban = view.getLastShownForm();
        assertEquals("pmba_projectkanban", kanban.getFormId());
        assertEquals(900L, (Object) kanban.getCustomParam("proAppId"));
        view.click("taskpanela");
        ListShowParameter monitor = (ListShowParameter) view.getLastShownForm();
        assertEquals("pmpt_proplanmonitor", monitor.getBillFormId());
        assertEquals("101", monitor.getCustomParam("proId"));
        view.click("resultnumbepanela");
        assertEquals("pmpt_proresulttrack", view.getLastShownForm().getFormId());
        view.click("outestimatepanela");
        assertEquals("950", ((BillShowParameter) view.getLastShownForm()).getPkId());
        view.click("inestimatepanela");
        assertEquals("pmas_inbudget", view.getLastShownForm().getFormId());
        assertEquals("951", ((BillShowParameter) view.getLastShownForm()).getPkId());

        // Card 1's project is not approved, so the hyperlink only shows a tip and the shown-form
        // count stays at 5.
        view.hyperlink("listmodelentry", 1);
        assertEquals(List.of("核准通过后，才能查看项目看板。"), view.getNotifications("tip"));
        assertEquals(5, view.getShownForms().size());
        view.hyperlink("listmodelentry", 0);
        assertEquals("pmba_projectkanban", view.getLastShownForm().getFormId());
    }

    @Test
    void kanbanRefusedWhenProjectApprovalFailedOrHasNoStatus() {
        DynamicObject approval = DataStore.get("pmas_pro_approval", 900L);
        // Status 9002 fails the kanban check with a message. A null status fails it too, but with
        // a tip, and no form opens.
        approval.set("prostatus", DataStore.get("bd_projectstatus", 9002L));
        DataStore.put(approval);
        FormView view = FormView.open(FORM, 800L);
        view.click("projectnamepanela");
        assertEquals(List.of("项目立项审核未通过，无项目看板。"), view.getMessages());
        approval.set("prostatus", null);
        DataStore.put(approval);
        view.hyperlink("listmodelentry", 0);
        assertEquals(List.of("项目立项审核未通过，无项目看板。"), view.getNotifications("tip"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void f7ListsSuperiorOrgsAndPersonsOfTheUsersRange() {
        FormView view = FormView.open(FORM, 800L);
        // The report-org F7 lists orgs 1 and 10, and the person F7 uses style 3 and lists users 1
        // and 2.
        assertEquals(List.of(1L, 10L), ids(FormView.listRows(view.f7("reportorg", 0))));
        ListShowParameter persons = view.f7("approvalperson");
        assertEquals(3, persons.getF7Style());
        assertEquals(List.of(1L, 2L), ids(FormView.listRows(persons)));
    }
}
