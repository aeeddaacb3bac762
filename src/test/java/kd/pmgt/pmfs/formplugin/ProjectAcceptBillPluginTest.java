/*
 * Drives the project acceptance bill form through the FormView harness and checks the plugin's
 * behaviour. It covers which rows each F7 lookup offers and how choosing a project, WBS or
 * contract fills and clears header and entry fields. It also covers the repeat-acceptance
 * confirmation, the contract hyperlink and the supplier control metadata. Each test starts from a
 * store reloaded from the example JSON, with user 1 and org 10 set on the request context, so ids
 * such as 100, 300 or 400 refer to records in that file. Helpers turn F7 list rows and reference
 * field values into primary keys, so assertions compare plain ids.
 */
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

class ProjectAcceptBillPluginTest {

    private FormView view;
    private IDataModel model;

    /**
     * The store is cleared before loading, so a bill saved by one test, such as the save in the
     * WBS fill test, does not carry into the next. The user and org are set before the form opens,
     * so anything the form reads from the context at open time sees these values.
     */
    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_projectaccept/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
        view = FormView.open("pmfs_projectaccept");
        model = view.getModel();
    }

    /**
     * Runs the lookup described by the parameter and returns the primary keys of its rows in list
     * order, so the equality checks below also fix the order.
     */
    private static List<Object> ids(ListShowParameter lp) {
        return FormView.listRows(lp).stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * A negative row reads a header field and any other value reads that entry row; an empty
     * reference gives null instead of failing on the cast.
     */
    private Object pk(String field, int row) {
        Object v = row < 0 ? model.getValue(field) : model.getValue(field, row);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    /**
     * Opens the WBS lookup and closes it under the WBSCallBack action with one selected id, the
     * same close-callback path a user's choice takes.
     */
    private void chooseWbs(long wbsId) {
        view.f7("wbsname");
        view.closeShownForm("WBSCallBack", ListSelectedRowCollection.of(wbsId));
    }

    /**
     * User 1 in org 10 sees persons 1 and 2 in both person lookups; the next test shows that
     * setting project 101 widens this to 1, 2 and 3, so the range follows the project's org once a
     * project is set.
     */
    @Test
    void pa1PersonF7LimitedToUserOrgRange() {
        for (String field : List.of("acceptorgperson", "acceptparticipant")) {
            ListShowParameter lp = view.f7(field);
            assertEquals(3, lp.getF7Style());
            assertEquals(List.of(1L, 2L), ids(lp));
        }
    }

    @Test
    void pa1OrgRangeTakesTheProjectOrg() {
        view.setValue("project", 101L);
        assertEquals(List.of(1L, 2L, 3L), ids(view.f7("acceptorgperson")));
    }

    /**
     * Stored bill 600 already has a WBS and entry rows; choosing project 101 through the callback
     * must set the project and clear both the WBS and every entry row.
     */
    @Test
    void pa2ProjectF7SetsProjectAndEmptiesWbsAndRows() {
        view = FormView.open("pmfs_projectaccept", 600L);
        model = view.getModel();
        ListShowParameter lp = view.f7("project");
        assertEquals("projectCallBack", lp.getCloseCallBack().getActionId());
        view.closeShownForm("projectCallBack", ListSelectedRowCollection.of(101L));
        assertEquals(101L, pk("project", -1));
        assertNull(model.getValue("wbsname"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }

    @Test
    void pa3WbsF7ListsTheProjectsWbs() {
        view.setValue("project", 100L);
        ListShowParameter lp = view.f7("wbsname");
        assertEquals("WBSCallBack", lp.getCloseCallBack().getActionId());
        assertEquals(List.of(300L, 301L, 302L), ids(lp));
    }

    /**
     * Without a project, both lookups return null, each posts the same tip once, and no form is
     * shown.
     */
    @Test
    void pa3AndPa5F7NeedAProject() {
        assertNull(view.f7("wbsname"));
        assertNull(view.f7("contractno", 0));
        assertEquals(List.of("请先选择项目。", "请先选择项目。"), view.getNotifications("tip"));
        assertTrue(view.getShownForms().isEmpty());
    }

    /**
     * Under project 100, WBS 300 brings in contracts 400 and 401 from itself and its sub WBS, with
     * their latest amounts and currencies. Amounts are compared with compareTo, so a scale
     * difference such as 800 against 800.00 still passes; saving then stores both rows.
     */
    @Test
    void pa4WbsFillsRowsWithContractsOfWbsAndSubWbs() {
        view.setValue("project", 100L);
        chooseWbs(300L);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(300L, pk("wbsname", -1));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(400L, pk("contractno", 0));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("contarctlatestamt", 0)));
        assertEquals(1L, pk("currency", 0));
        assertEquals(401L, pk("contractno", 1));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) model.getValue("contarctlatestamt", 1)));
        assertEquals(2L, pk("currency", 1));
        assertTrue(view.runOperation("save").isSuccess());
        DynamicObject stored = DataStore.get("pmfs_projectaccept", model.getDataEntity().getPkValue());
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
    }

    /**
     * WBS 302 already has a completed acceptance, so choosing it raises an OK/Cancel question.
     * Cancel keeps WBS 300 and its two rows, while Yes switches to 302 and replaces the rows with
     * its single contract 402.
     */
    @Test
    void pa4AcceptedWbsAsksToConfirmAndReplacesRows() {
        view.setValue("project", 100L);
        chooseWbs(300L);
        chooseWbs(302L);
        assertEquals(1, view.getConfirms().size());
        assertEquals("本项WBS已完成交工验收，请确认是否重复验收。", view.getConfirms().get(0).message());
        assertEquals(MessageBoxOptions.OKCancel, view.getConfirms().get(0).options());
        assertEquals("YESCallBack", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(300L, pk("wbsname", -1));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        chooseWbs(302L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(302L, pk("wbsname", -1));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(402L, pk("contractno", 0));
    }

    /**
     * Once WBS 300 has filled the rows with 400 and 401, the contract lookup on row 0 offers only
     * 402, the project's remaining contract.
     */
    @Test
    void pa5ContractF7ListsProjectContractsNotInRows() {
        view.setValue("project", 100L);
        chooseWbs(300L);
        assertEquals(List.of(402L), ids(view.f7("contractno", 0)));
    }

    /**
     * Each contract change resets currency and latest amount on the row; clearing the contract
     * leaves currency null but the amount at zero rather than null.
     */
    @Test
    void pa6ContractSetsCurrencyAndLatestAmount() {
        view.setValue("project", 100L);
        model.createNewEntryRow("entryentity");
        view.setValue("contractno", 400L, 0);
        assertEquals(1L, pk("currency", 0));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("contarctlatestamt", 0)));
        view.setValue("contractno", 401L, 0);
        assertEquals(2L, pk("currency", 0));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) model.getValue("contarctlatestamt", 0)));
        view.setValue("contractno", null, 0);
        assertNull(model.getValue("currency", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("contarctlatestamt", 0)));
    }

    /**
     * Row 0 of bill 600 holds contract 402, and the hyperlink opens that contract bill in view
     * status.
     */
    @Test
    void pa7HyperlinkOpensTheContract() {
        view = FormView.open("pmfs_projectaccept", 600L);
        view.hyperlink("entryentity", 0);
        BillShowParameter p = (BillShowParameter) view.getLastShownForm();
        assertEquals("pmct_outcontract", p.getFormId());
        assertEquals(402L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    /**
     * The qan flag must be false both at the top level of the metadata map and inside its item
     * entry.
     */
    @Test
    void pa8SupplierControlMetadataUpdatedOnOpen() {
        Map<String, Object> meta = view.getControlMetadata("suppliername");
        assertEquals(false, meta.get("qan"));
        assertEquals(Map.of("qan", false), meta.get("item"));
    }
}
