/*
 * Drives the progress-report form through the test FormView with example data, checking how it
 * reacts to opening, field changes, F7 lists, entry rows and operations. Each report is tied to a
 * project whose split setting fixes the period type. It holds either one header WBS or, with
 * mutiwbs on, one entry row per WBS. Period and WBS changes pull amounts from audited reports, and
 * the investment figures are recomputed from project data. Each test reloads the data and sets
 * user 1 and org 10.
 */
package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

class ImageProgressReportEditPluginTest {

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_progressreport/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
    }

    /** A new report of project 100 (split by count, month) with the header WBS W4. */
    private static FormView newReport() {
        FormView view = FormView.open("pmfs_progressreport");
        view.setValue("project", 100L);
        view.setValue("wbs", 404L);
        return view;
    }

    /**
     * compareTo ignores scale, so 100 and 100.00 match. The cast fails when the field holds
     * anything other than a BigDecimal.
     */
    private static void assertDec(long expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), () -> "was " + actual);
    }

    /**
     * Formats the date in the local time zone to the minute, which is enough to check dates set at
     * midnight.
     */
    private static String time(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    private static List<Long> ids(ListShowParameter list) {
        return FormView.listRows(list).stream().map(d -> (Long) d.getPkValue()).toList();
    }

    @Test
    void ip1OpenTempSavedReportMasksShowsEntryReloadsProgressAndFigures() {
        // Report 503 is temp-saved, month-typed and multi-WBS. So the entry controls show, while
        // the header WBS, header amounts and pictures are hidden.
        FormView view = FormView.open("pmfs_progressreport", 503L);
        assertEquals("yyyy-MM", view.getControlMetadata("period").get("mask"));
        assertEquals("yyyy-MM-dd", view.getControlMetadata("starttime").get("mask"));
        assertTrue(view.isVisible("wbsentryflex") && view.isVisible("entryinvestbyperiod"));
        assertFalse(view.isVisible("wbs") || view.isVisible("investbyperiod") || view.isVisible("pictureflex"));
        // Row progress is replaced by the latest cumulative figures, 40 and 20, and the tip names
        // W1.
        assertDec(40, view.getModel().getValue("entrycurrentprogress", 0));
        assertDec(20, view.getModel().getValue("entrycurrentprogress", 1));
        assertEquals(List.of("WBS：W1、土建，开累当前完成进度已加载为最新数据。\n"), view.getNotifications("tip"));
        // The figures hold together: completed 300 = to last year 200 + current year 100, and
        // current year 100 = to last month 100 + current month 0.
        assertDec(1000, view.getModel().getValue("estamount"));
        assertDec(300, view.getModel().getValue("completedinvestamount"));
        assertDec(200, view.getModel().getValue("lastyearinvestamount"));
        assertDec(200, view.getModel().getValue("tolastyearamount"));
        assertDec(100, view.getModel().getValue("curryinvestamount"));
        assertDec(100, view.getModel().getValue("tolastminvestamount"));
        assertDec(0, view.getModel().getValue("currminvestamount"));
    }

    @Test
    void ip1SingleWbsProgressReloadedOnlyForTempSavedBill() {
        FormView view = newReport();
        // The typed progress of 5 must be replaced when the report is reopened.
        view.setValue("currentprogress", 5L);
        // Saving without a period fails with the required-field message naming period.
        assertFalse(view.runOperation("save").isSuccess());
        assertEquals(List.of("请填写必录项：period"), view.getMessages());
        view.setValue("period", "2024-03-01");
        assertTrue(view.runOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        FormView reopened = FormView.open("pmfs_progressreport", pk);
        // Only a temp-saved bill gets the reload: the reopened report shows 0 and a tip for W4,
        // while audited report 500 opens with no tip.
        assertDec(0, reopened.getModel().getValue("currentprogress"));
        assertEquals(List.of("WBS：W4、绿化，开累当前完成进度已加载为最新数据。"), reopened.getNotifications("tip"));
        assertTrue(FormView.open("pmfs_progressreport", 500L).getNotifications("tip").isEmpty());
    }

    @Test
    void ip2PeriodGivesTextAndAmountsOfAuditedReportOfSameMonthAndWbs() {
        FormView view = newReport();
        // Any day in January maps to the period text 2024-01. It picks up amount 60 and progress
        // 15 from an audited report of that month and WBS.
        view.setValue("period", "2024-01-15");
        assertEquals("2024-01", view.getModel().getValue("periodstr"));
        assertDec(60, view.getModel().getValue("investbyperiod"));
        assertDec(15, view.getModel().getValue("progressbyperiod"));
        // February has no such report, so the amount drops to 0 while the to-last-month total
        // stays at 100.
        view.setValue("period", "2024-02-15");
        assertDec(0, view.getModel().getValue("investbyperiod"));
        assertDec(100, view.getModel().getValue("tolastminvestamount"));
    }

    @Test
    void ip2MultiWbsRowsTakeAmountsOfTheSameWbsRow() {
        FormView view = FormView.open("pmfs_progressreport", 503L);
        // Each entry row looks up its own WBS: row 0 finds nothing for December 2023, and row 1
        // gets 80 and 25.
        view.setValue("period", "2023-12-10");
        assertDec(0, view.getModel().getValue("entryinvestbyperiod", 0));
        assertDec(80, view.getModel().getValue("entryinvestbyperiod", 1));
        assertDec(25, view.getModel().getValue("entryprogressbyperiod", 1));
    }

    @Test
    void ip2PeriodOutsideSplitSettingsRefused() {
        FormView view = newReport();
        // June 2024 lies outside project 100's split periods, so the value is cleared and a tip
        // names the project.
        view.setValue("period", "2024-06-01");
        assertNull(view.getModel().getValue("period"));
        assertEquals(List.of("“填报期间”所选值不属于项目P100“WBS数量拆分设置”的期间，请重新选择。"), view.getNotifications("tip"));
    }

    @Test
    void ip2PeriodTypeChangesMaskTextAndPeriod() {
        FormView view = FormView.open("pmfs_progressreport");
        // Project 101 uses day periods, so the text keeps only the date.
        view.setValue("project", 101L);
        view.setValue("period", "2024-03-05 10:30");
        assertEquals("2024-03-05", view.getModel().getValue("periodstr"));
        // Switching to hour widens the mask and the text to seconds. Switching to month shortens
        // the text and moves the period itself to the first of the month at midnight.
        view.setValue("periodtype", "hour");
        assertEquals("yyyy-MM-dd HH:mm:ss", view.getControlMetadata("period").get("mask"));
        assertEquals("2024-03-05 10:30:00", view.getModel().getValue("periodstr"));
        view.setValue("periodtype", "month");
        assertEquals("2024-03", view.getModel().getValue("periodstr"));
        assertEquals("2024-03-01 00:00", time(view.getModel().getValue("period")));
    }

    @Test
    void ip3ProjectChangeClearsWbsAndSetsTypeCurrencyAndFigures() {
        // Project 100's split setting fixes month periods and locks periodtype. The single-WBS
        // layout shows header amounts, and currency 1 comes from the project.
        FormView view = newReport();
        assertEquals("month", view.getModel().getValue("periodtype"));
        assertFalse(view.isEnabled("periodtype"));
        assertTrue(view.isVisible("investbyperiod") && !view.isVisible("entryinvestbyperiod"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currencyfield")).getPkValue());
        assertDec(300, view.getModel().getValue("completedinvestamount"));
        // Changing the project clears the WBS and adopts the new project's day type, currency and
        // figures, and it enables periodtype. The start-time mask gains a time part.
        view.setValue("project", 101L);
        assertNull(view.getModel().getValue("wbs"));
        assertEquals("day", view.getModel().getValue("periodtype"));
        assertTrue(view.isEnabled("periodtype"));
        assertFalse(view.isVisible("investbyperiod"));
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("currencyfield")).getPkValue());
        assertEquals("yyyy-MM-dd HH:mm:ss", view.getControlMetadata("starttime").get("mask"));
        assertDec(500, view.getModel().getValue("estamount"));
        assertDec(0, view.getModel().getValue("completedinvestamount"));
        // Clearing the project empties the currency and zeroes the figures, instead of keeping the
        // previous project's values.
        view.setValue("project", null);
        assertNull(view.getModel().getValue("currencyfield"));
        assertDec(0, view.getModel().getValue("estamount"));
    }

    @Test
    void ip4MultiWbsSwitchConfirmCancelRestoresYesSwitches() {
        FormView view = newReport();
        // Turning mutiwbs on asks first, and the callback id routes the answer.
        view.setValue("mutiwbs", true);
        assertEquals("mutiWbsConfirmCallBack", view.getConfirms().get(0).callBackId());
        // Cancel puts the switch back to false and keeps the header layout.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(false, view.getModel().getValue("mutiwbs"));
        assertTrue(view.isVisible("wbs") && !view.isVisible("wbsentryflex"));
        view.setValue("mutiwbs", true);
        // Yes clears the header WBS and swaps to the entry layout.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("wbs"));
        assertTrue(view.isVisible("wbsentryflex") && view.isVisible("entryinvestbyperiod"));
        assertFalse(view.isVisible("wbs") || view.isVisible("investbyperiod"));
        // Turning the switch off with Yes drops the added entry row and restores the header
        // layout.
        view.runOperation("newentry");
        view.setValue("mutiwbs", false);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.isVisible("wbs") && view.isVisible("investbyperiod") && !view.isVisible("wbsentryflex"));
    }

    @Test
    void ip5WbsF7ExcludesOtherUnauditedReportsAndSetsPlanTimes() {
        FormView view = FormView.open("pmfs_progressreport");
        // Without a project, the WBS F7 does not open and a tip asks for a project.
        assertNull(view.f7("wbs"));
        assertEquals(List.of("请选择项目。"), view.getNotifications("tip"));
        view.setValue("project", 100L);
        // Only 404 is listed for project 100, and choosing it copies its plan start and end into
        // the header times.
        assertEquals(List.of(404L), ids(view.f7("wbs")));
        view.closeShownForm("wbs", 404L);
        assertEquals("2024-05-01 00:00", time(view.getModel().getValue("starttime")));
        assertEquals("2024-06-30 00:00", time(view.getModel().getValue("endtime")));
    }

    @Test
    void ip5EntryWbsF7ExcludesOtherRowsAndSetsRowPlanTimes() {
        FormView view = FormView.open("pmfs_progressreport", 503L);
        // The new row is index 2, after the two saved rows, and its list holds only 404.
        view.runOperation("newentry");
        assertEquals(List.of(404L), ids(view.f7("entrywbs", 2)));
        view.closeShownForm("entrywbs", 404L);
        assertEquals(404L, ((DynamicObject) view.getModel().getValue("entrywbs", 2)).getPkValue());
        // Selecting a WBS fills the row's plan start and end times.
        assertNotNull(view.getModel().getValue("entrystarttime", 2));
        assertNotNull(view.getModel().getValue("entryendtime", 2));
        // its own earlier rows no longer count once deleted
        view.selectRows("entryentity", 1);
        view.runOperation("deleteentry");
        // After row 1 is removed, the new row moves to index 1 and its list becomes 402.
        assertEquals(List.of(402L), ids(view.f7("entrywbs", 1)));
    }

    @Test
    void ip6EndBeforeStartRefused() {
        FormView view = newReport();
        // An end before the May 1 start is cleared with a tip, and so is a start after the June 30
        // end. Tips accumulate, so the second one sits at index 1.
        view.setValue("endtime", "2024-04-30");
        assertNull(view.getModel().getValue("endtime"));
        assertEquals(List.of("本段业务结束时间应大于本段业务开始时间。"), view.getNotifications("tip"));
        view.setValue("endtime", "2024-06-30");
        view.setValue("starttime", "2024-07-01");
        assertNull(view.getModel().getValue("starttime"));
        assertEquals("本段业务开始时间应小于本段业务结束时间。", view.getNotifications("tip").get(1));
    }

    @Test
    void ip7RowClickAndAttachmentsShowTheRowPictures() {
        FormView view = FormView.open("pmfs_progressreport", 503L);
        // Clicking a row whose progress entry has pictures shows the picture panel. The label
        // carries the row's WBS name, and the image URLs appear in order.
        view.rowClick("entryentity", 0);
        assertTrue(view.isVisible("pictureflex"));
        assertEquals("土建的形象进度图片", view.<Label>getControl("picturetip").getText());
        assertArrayEquals(new String[]{"/files/foundation.jpg", "/files/frame.jpg"},
                view.<ImageList>getControl("picturelist").getImageUrls());
        view.rowClick("entryentity", 1);
        // Row 1 has no pictures, so the panel hides. Setting its wbsprogress to 602 shows that
        // entry's single picture without another click.
        assertFalse(view.isVisible("pictureflex"));
        view.setValue("wbsprogress", "602", 1);
        assertTrue(view.isVisible("pictureflex"));
        assertEquals("安装的形象进度图片", view.<Label>getControl("picturetip").getText());
        assertArrayEquals(new String[]{"/files/frame.jpg"}, view.<ImageList>getControl("picturelist").getImageUrls());
    }

    @Test
    void ip8NewAndDeletedRowsHidePictures() {
        FormView view = FormView.open("pmfs_progressreport", 503L);
        view.rowClick("entryentity", 0);
        // Adding a row hides the panel, even though row 0 was showing pictures.
        view.runOperation("newentry");
        assertFalse(view.isVisible("pictureflex"));
        view.rowClick("entryentity", 0);
        view.selectRows("entryentity", 1);
        // Deleting a row also hides the panel: 2 saved rows + 1 new − 1 deleted leaves 2.
        assertTrue(view.runOperation("deleteentry").isSuccess());
        assertFalse(view.isVisible("pictureflex"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void ip8UnsubmitAndUnauditReloadFiguresSamePeriodYesSubmits() {
        // Report 502 opens with completed 0, and after unsubmit the figures are recomputed to 300.
        FormView view = FormView.open("pmfs_progressreport", 502L);
        assertDec(0, view.getModel().getValue("completedinvestamount"));
        view.runOperation("unsubmit");
        assertDec(300, view.getModel().getValue("completedinvestamount"));
        // The samePeriod confirm is raised directly here: No leaves the bill at status A, and Yes
        // submits it to B.
        view.showConfirm("同期间", MessageBoxOptions.YesNo, new ConfirmCallBackListener("samePeriod"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("A", DataStore.get("pmfs_progressreport", 502L).getString("billstatus"));
        view.showConfirm("同期间", MessageBoxOptions.YesNo, new ConfirmCallBackListener("samePeriod"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", DataStore.get("pmfs_progressreport", 502L).getString("billstatus"));

        FormView audited = FormView.open("pmfs_progressreport", 500L);
        // Unauditing audited report 500 recomputes completed to 200 and current year to 0.
        audited.runOperation("unaudit");
        assertDec(200, audited.getModel().getValue("completedinvestamount"));
        assertDec(0, audited.getModel().getValue("curryinvestamount"));
    }
}
