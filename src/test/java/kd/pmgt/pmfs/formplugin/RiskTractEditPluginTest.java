/*
 * Tests the risk tracking edit form on bill 500 from a shared sample data file. It covers the
 * bill's automatic name, the treat-risk operation that opens a modal treatment form carrying the
 * selected entry row, the reload when that form closes, and the confirm shown on switching
 * project. Each test rebuilds the store, sets user 1 and org 10, and opens bill 500 again, so
 * changes saved in one test stay out of the others.
 */
package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RiskTractEditPluginTest {

    private FormView view;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/sample-data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
        view = FormView.open("pmfs_risktrack", 500L);
    }

    @Test
    void rt1OpenNamesTheBill() {
        // The expected name is built at test time from the project name and today's date as MM-dd,
        // in the default time zone.
        assertEquals("项目智慧园区的风险跟踪" + new SimpleDateFormat("MM-dd").format(new Date()),
                view.getModel().getValue("billname"));
    }

    @Test
    void rt1NameOnlyWhenEmptyWithProjectAndRows() {
        // A bill saved with its own name keeps that name when reopened, so a name is only
        // generated while billname is empty; a new bill with no project gets no name.
        DynamicObject bill = DataStore.get("pmfs_risktrack", 500L);
        bill.set("billname", "自定义名称");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals("自定义名称", FormView.open("pmfs_risktrack", 500L).getModel().getValue("billname"));
        assertNull(FormView.open("pmfs_risktrack").getModel().getValue("billname"));
    }

    @Test
    void rt2TreatRiskOpensTreatmentFormWithTheRow() {
        // Selects entry row 0; treatrisk acts on the selected rows.
        view.selectRows("risktrackentry", 0);
        assertTrue(view.runOperation("treatrisk").isSuccess());
        FormShowParameter p = view.getLastShownForm();
        assertEquals("pmfs_risktreat", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // The row's fields travel as string custom params: operator as the user id "1", and
        // treattime formatted yyyy/MM/dd HH:mm:ss.
        assertEquals("增加备用供应商", p.getCustomParam("treatmeasures"));
        assertEquals("已落实", p.getCustomParam("treatresults"));
        assertEquals("1", p.getCustomParam("operator"));
        assertEquals("2024/03/01 10:00:00", p.getCustomParam("treattime"));
        // The close callback uses the entry name as its action id and goes to the form's first
        // plug-in, which handles the close.
        assertEquals("risktrackentry", p.getCloseCallBack().getActionId());
        assertSame(view.getPlugins().get(0), p.getCloseCallBack().getPlugin());
    }

    @Test
    void rt2TreatRiskNeedsExactlyOneRow() {
        // With no row selected the first tip appears, with two rows the second; in both cases no
        // form is shown.
        view.runOperation("treatrisk");
        view.selectRows("risktrackentry", 0, 1);
        view.runOperation("treatrisk");
        assertEquals(List.of("请选择要处理的风险记录。", "不支持批量处理风险记录，请选择一条数据。"),
                view.getNotifications("tip"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void rt3ClosingTreatmentFormRefreshesTheBill() {
        view.selectRows("risktrackentry", 1);
        view.runOperation("treatrisk");
        // Row 0 gets an unsaved edit in the view, while row 1 is changed only in the store.
        view.setValue("treatresults", "未保存的修改", 0);
        DynamicObject bill = DataStore.get("pmfs_risktrack", 500L);
        bill.getDynamicObjectCollection("risktrackentry").get(1).set("treatresults", "已处理");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Closing with null return data reloads the bill from the store: row 0 loses its unsaved
        // edit and row 1 shows the stored change.
        view.closeShownForm("risktrackentry", null);
        assertEquals("已落实", view.getModel().getValue("treatresults", 0));
        assertEquals("已处理", view.getModel().getValue("treatresults", 1));
    }

    @Test
    void rt4ProjectSwitchYesEmptiesRows() {
        view.setValue("project", 101L);
        assertEquals("projectCallBack", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("risktrackentry"));
        // Saving after Yes stores project 101 with an empty risk entry.
        view.runOperation("save");
        DynamicObject stored = DataStore.get("pmfs_risktrack", 500L);
        assertEquals(101L, stored.getDynamicObject("project").getPkValue());
        assertTrue(stored.getDynamicObjectCollection("risktrackentry").isEmpty());
    }

    @Test
    void rt4ProjectSwitchNoRestoresWithoutAskingAgain() {
        view.setValue("project", 101L);
        // No puts back project 100 and its two rows, and the restore raises no second confirm.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(2, view.getModel().getEntryRowCount("risktrackentry"));
        // A new bill's first project choice asks nothing, since there is no earlier project whose
        // rows would be lost.
        FormView fresh = FormView.open("pmfs_risktrack");
        fresh.setValue("project", 100L);
        assertTrue(fresh.getConfirms().isEmpty());
    }
}
