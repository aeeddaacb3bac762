/*
 * Exercises the project initialization bill plugin through the FormView harness: opening and
 * revising bills, stage rows filled from a project, and confirmations that guard header changes.
 * It also covers the monthly quantity sub rows under each split row, the WBS tree operations and
 * Excel export and import. Every test reloads the example store and sets user 1 and org 10. Most
 * open bill 501, whose split rows read W001 to W004 in order and whose row 2 holds two quantity
 * rows; audited bill 500 is the source for revisions. A question is raised by setting a field and
 * answered through answerConfirm, so each answer must directly follow the change that raised it.
 */
package kd.pmgt.pmfs.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

class ProjectInitializeBillPluginTest {

    private static final String FORM = "pmfs_projectinitialize";

    /**
     * The store is emptied first, so a bill submitted, audited or saved by one test starts again
     * from the JSON in the next.
     */
    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of("example/pmfs_projectinitialize/data.json")));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("splitentry");
    }

    /**
     * Reads the subsplitentry collection stored on the given split row, so quantity rows under any
     * split row can be checked without clicking that row first.
     */
    private static DynamicObjectCollection subRows(FormView view, int row) {
        return view.getModel().getEntryRowEntity("splitentry", row).getDynamicObjectCollection("subsplitentry");
    }

    /**
     * WBS numbers in grid order; tree operations are checked through this order.
     */
    private static List<String> numbers(FormView view) {
        return rows(view).stream().map(r -> r.getString("splitentry_wbsnumber")).toList();
    }

    /**
     * Returns the mask entry of a column's editor property, for example YYYY-MM-DD for plan start
     * times under the day time type.
     */
    private static Object mask(FormView view, String grid, String field) {
        return ((Map<?, ?>) view.<EntryGrid>getControl(grid).getColumnProperty(field, "editor")).get("mask");
    }

    private static List<String> dimensionItems(FormView view) {
        return view.<ComboEdit>getControl("splitdimension").getComboItems().stream().map(ComboItem::getValue).toList();
    }

    /**
     * Formats a date as yyyy-MM-dd, so sub row periods compare as text with any time part dropped.
     */
    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Temp-saved bill 501 reloads its second row's schedule to 20 on open and posts one tip naming
     * the updated WBS. Its sub row period uses the month mask and is required, and the dimension
     * offers only bymonth and byday.
     */
    @Test
    void pi1OpenSetsMasksItemsAndReloadsStageProgressOfATempSavedBill() {
        FormView view = FormView.open(FORM, 501L);
        assertEquals("YYYY-MM-DD", mask(view, "splitentry", "splitentry_planstarttime"));
        assertEquals(List.of("bymonth", "byday"), dimensionItems(view));
        assertEquals("YYYY-MM", mask(view, "subsplitentry", "subdate"));
        assertTrue(view.isMustInput("subdate"));
        assertEquals(0, new BigDecimal(20).compareTo(rows(view).get(1).getBigDecimal("splitentry_schedule")));
        assertEquals(List.of("WBS：W002、可研阶段，进度已更新，已加载为最新数据。\n"), view.getNotifications("tip"));
        // an audited bill keeps its rows as stored, without a tip
        assertTrue(FormView.open(FORM, 500L).getNotifications("tip").isEmpty());
    }

    /**
     * A new bill starts at version 1 with day as time type. Passing source bill 500 as a custom
     * parameter builds version 2 as a non-executive copy. Rows get new ids, so the child's pid is
     * rewritten to the copied parent's new id while resourcewbsid keeps the source id 612. With
     * wbsIsRefenced true, splitbycount comes up disabled.
     */
    @Test
    void pi2NewBillIsVersionOneAndARevisionCopiesTheExecutiveVersion() {
        FormView fresh = FormView.open(FORM);
        assertEquals(1, fresh.getModel().getValue("version"));
        assertEquals("day", fresh.getModel().getValue("timetype"));

        FormView view = FormView.open(FORM, null, Map.of(FORM, 500L, "wbsIsRefenced", true));
        IDataModel model = view.getModel();
        assertEquals(2, model.getValue("version"));
        assertEquals(500L, model.getValue("resourceprojectinitid"));
        assertFalse((Boolean) model.getValue("executiveversion"));
        assertEquals(100L, ((DynamicObject) model.getValue("project")).getPkValue());
        assertEquals(List.of("W001", "W002", "W003"), numbers(view));
        DynamicObjectCollection rows = rows(view);
        assertNotEquals(611L, rows.get(1).getPkValue());
        assertEquals(rows.get(1).getPkValue(), rows.get(2).getLong("pid"));
        assertEquals(612L, rows.get(2).getLong("resourcewbsid"));
        assertEquals(2, subRows(view, 2).size());
        assertFalse(view.isEnabled("splitbycount"));
        // attachments of the source bill are copied to the new bill
        List<DynamicObject> files = DataStore.query("bos_attachment",
                new QFilter[] {new QFilter("finterid", "=", String.valueOf(model.getDataEntity().getPkValue()))}, null);
        // Attachments are matched on finterid, the new bill's key as text; the bill already has
        // this key before saving, so one copied file is found.
        assertEquals(1, files.size());
        assertEquals("计划.pdf", files.get(0).getString("fattachmentname"));
        // saved with the id given on creation
        assertTrue(view.runOperation("save").isSuccess());
        // The saved bill keeps the key it had on creation, so the same id reads back all three
        // split rows.
        assertEquals(3, DataStore.get(FORM, model.getDataEntity().getPkValue()).getDynamicObjectCollection("splitentry").size());
    }

    /**
     * Project 100 brings currency 1 and two stage rows carrying names, status 402 and milestone.
     * Clearing the project while rows exist asks under callback id project. No restores 100 with
     * both rows, and Yes clears the project and rows. Project 101 leaves no rows, so clearing it
     * afterwards asks nothing.
     */
    @Test
    void pi3ProjectBringsCurrencyAndStageRowsAndClearingAsks() {
        FormView view = FormView.open(FORM);
        view.setValue("project", 100L);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        DynamicObjectCollection rows = rows(view);
        assertEquals(List.of("W001", "W002"), numbers(view));
        assertEquals("立项阶段", rows.get(0).getString("splitentry_wbsname"));
        assertEquals("可研阶段", rows.get(1).getString("splitentry_wbsname"));
        assertEquals(402L, rows.get(1).getDynamicObject("splitentry_projectstatus").getPkValue());
        assertEquals("YES", rows.get(1).getString("splitentry_milestone"));

        view.setValue("project", null);
        assertEquals("project", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(2, rows(view).size());
        view.setValue("project", null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("project"));
        assertTrue(rows(view).isEmpty());
        // without rows: no question
        view.setValue("project", 101L);
        view.setValue("project", null);
        assertTrue(view.getConfirms().isEmpty());
    }

    /**
     * Switching to hour with rows present asks under timetype. No restores day and keeps both
     * rows. Yes clears the rows, forces byhour as the only dimension and puts a full datetime mask
     * on plan start.
     */
    @Test
    void pi4TimeTypeConfirmRestoresOrClearsAndSwitchesToHours() {
        FormView view = FormView.open(FORM);
        view.setValue("project", 100L);
        view.setValue("timetype", "hour");
        assertEquals("timetype", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("day", view.getModel().getValue("timetype"));
        assertEquals(2, rows(view).size());

        view.setValue("timetype", "hour");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("hour", view.getModel().getValue("timetype"));
        assertTrue(rows(view).isEmpty());
        assertEquals("byhour", view.getModel().getValue("splitdimension"));
        assertEquals(List.of("byhour"), dimensionItems(view));
        assertEquals("YYYY-MM-DD HH:mm:ss", mask(view, "splitentry", "splitentry_planstarttime"));
    }

    /**
     * Because row 2 holds quantity rows, each of the three split settings asks. Answering No
     * restores bymonth, bycount and true and leaves both sub rows. Yes on byday empties them and
     * switches the period mask to days; with no quantity rows left, later setting changes raise no
     * question.
     */
    @Test
    void pi4SplitSettingsWithQuantityRowsAskNoRestoresYesClears() {
        FormView view = FormView.open(FORM, 501L);
        view.setValue("splitdimension", "byday");
        view.answerConfirm(MessageBoxResult.No);
        view.setValue("splitmethod", "bypercentage");
        view.answerConfirm(MessageBoxResult.No);
        view.setValue("splitbycount", false);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("bymonth", view.getModel().getValue("splitdimension"));
        assertEquals("bycount", view.getModel().getValue("splitmethod"));
        assertTrue((Boolean) view.getModel().getValue("splitbycount"));
        assertEquals(2, subRows(view, 2).size());

        view.setValue("splitdimension", "byday");
        assertEquals("splitdimension", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("byday", view.getModel().getValue("splitdimension"));
        assertTrue(subRows(view, 2).isEmpty());
        assertEquals("YYYY-MM-DD", mask(view, "subsplitentry", "subdate"));
        // no quantity rows left: no more questions
        view.setValue("splitmethod", "bypercentage");
        view.setValue("splitbycount", false);
        assertTrue(view.getConfirms().isEmpty());
    }

    /**
     * In month mode, a plan range of 2024-03-05 to 2024-05-10 yields one sub row per month on the
     * start day: 03-05, 04-05 and 05-05. Each carries the row's number W004. A start of 06-01
     * after the end is refused with a tip; the start is cleared and the three rows stay. After
     * switching to byday, setting a start makes no sub rows.
     */
    @Test
    void pi5PlanTimesMakeOneQuantityRowPerMonthAndRefuseStartAfterEnd() {
        FormView view = FormView.open(FORM, 501L);
        view.setValue("splitentry_planstarttime", "2024-03-05", 3);
        view.setValue("splitentry_planendtime", "2024-05-10", 3);
        DynamicObjectCollection subs = subRows(view, 3);
        assertEquals(List.of("2024-03-05", "2024-04-05", "2024-05-05"), subs.stream().map(s -> day(s.getDate("subdate"))).toList());
        assertEquals("W004", subs.get(0).getString("subwbsnumber"));

        view.setValue("splitentry_planstarttime", "2024-06-01", 3);
        assertTrue(view.getNotifications("tip").contains("“计划开始时间”不能晚于“计划完成时间”。"));
        assertNull(view.getModel().getValue("splitentry_planstarttime", 3));
        assertEquals(3, subRows(view, 3).size());
        // by day: no quantity rows made
        view.setValue("splitdimension", "byday");
        view.answerConfirm(MessageBoxResult.Yes);
        view.setValue("splitentry_planstarttime", "2024-03-05", 3);
        assertTrue(subRows(view, 3).isEmpty());
    }

    /**
     * Clicking row 2 stores "2" as curListRow in the page cache. A first count of 15 makes the row
     * total 35, so the other sub row holds 20. Percentages are count over total to two places:
     * 15/35 = 42.86 and 20/35 = 57.14. A period of 2024-02-15 repeats the other row's February
     * period, so it is refused with a tip and cleared.
     */
    @Test
    void pi6AndPi11RowClickedQuantityRowsTotalAndRefuseDuplicatePeriods() {
        FormView view = FormView.open(FORM, 501L);
        view.rowClick("splitentry", 2);
        assertEquals("2", view.getPageCache().get("curListRow"));
        view.setValue("subcount", new BigDecimal(15), 0, 2);
        assertEquals(0, new BigDecimal(35).compareTo((BigDecimal) view.getModel().getValue("splitentry_qty", 2)));
        DynamicObjectCollection subs = subRows(view, 2);
        assertEquals(new BigDecimal("42.86"), subs.get(0).getBigDecimal("subpercentage"));
        assertEquals(new BigDecimal("57.14"), subs.get(1).getBigDecimal("subpercentage"));

        view.setValue("subdate", "2024-02-15", 0, 2);
        assertTrue(view.getNotifications("tip").contains("WBS的“期间”值不能有重复行。"));
        assertNull(subs.get(0).getDate("subdate"));
    }

    /**
     * W001 already exists, so a confirm is raised and No clears row 3's number. The duplicate-name
     * detail counts rows from one, so index 3 appears as the fourth row clashing with the third;
     * its name is cleared, and a unique name is kept.
     */
    @Test
    void pi7DuplicateWbsNumberAndNameAreCleared() {
        FormView view = FormView.open(FORM, 501L);
        view.setValue("splitentry_wbsnumber", "W001", 3);
        assertEquals("WBS编码已存在。", view.getConfirms().get(0).message());
        view.answerConfirm(MessageBoxResult.No);
        assertNull(view.getModel().getValue("splitentry_wbsnumber", 3));

        view.setValue("splitentry_wbsname", "土建", 3);
        assertEquals("第4行与第3行的WBS名称“土建”重复，请修改。", view.getConfirms().get(0).detail());
        assertNull(view.getModel().getValue("splitentry_wbsname", 3));
        view.setValue("splitentry_wbsname", "安装调试", 3);
        assertEquals("安装调试", rows(view).get(3).getString("splitentry_wbsname"));
    }

    /**
     * newentry appends a root row at index 4 with pid 0, level 1 and resourcewbsid equal to its
     * own id. addsubordinate with nothing selected fails with a tip. With W002 selected, it
     * inserts a level 2 row after W002's existing children, at index 4 ahead of the new root, and
     * gives it pid 621, W002's id.
     */
    @Test
    void pi8NewEntryAndAddSubordinate() {
        FormView view = FormView.open(FORM, 501L);
        assertTrue(view.runOperation("newentry").isSuccess());
        DynamicObject added = rows(view).get(4);
        assertEquals(0L, added.getLong("pid"));
        assertEquals(1, added.getInt("level"));
        assertEquals(added.getLong("id"), added.getLong("resourcewbsid"));

        assertFalse(view.runOperation("addsubordinate").isSuccess());
        assertTrue(view.getNotifications("tip").contains("请选择要执行的数据。"));
        view.selectRows("splitentry", 1);
        assertTrue(view.runOperation("addsubordinate").isSuccess());
        DynamicObject child = rows(view).get(4);
        assertEquals(621L, child.getLong("pid"));
        assertEquals(2, child.getInt("level"));
    }

    /**
     * W001 is a root, so levelup is refused with a tip. Lifting W003 makes it a root placed after
     * W004, the rest of its former parent's subtree, giving W001, W002, W004, W003. Leveldown then
     * makes W003 a child of the preceding root W002, id 621. W002 is a stage row and W004 is now
     * first at its level, so both leveldowns are refused, and W004 keeps pid 621.
     */
    @Test
    void pi8LevelUpAndDownWithTheirRefusals() {
        FormView view = FormView.open(FORM, 501L);
        view.selectRows("splitentry", 0);
        view.runOperation("levelup");
        assertTrue(view.getNotifications("tip").contains("“W001”为根节点，无法升级。\n"));
        view.selectRows("splitentry", 2);
        view.runOperation("levelup");
        assertEquals(List.of("W001", "W002", "W004", "W003"), numbers(view));
        assertEquals(0L, rows(view).get(3).getLong("pid"));
        assertEquals(1, rows(view).get(3).getInt("level"));

        view.selectRows("splitentry", 3);
        view.runOperation("leveldown");
        assertEquals(621L, rows(view).get(3).getLong("pid"));
        assertEquals(2, rows(view).get(3).getInt("level"));
        view.selectRows("splitentry", 1);
        view.runOperation("leveldown");
        view.selectRows("splitentry", 2);
        view.runOperation("leveldown");
        assertTrue(view.getNotifications("tip").containsAll(List.of("“W002”节点为项目阶段数据，不可降级。",
                "“W004”节点为本级节点的首个节点，不可降级。")));
        assertEquals(621L, rows(view).get(2).getLong("pid"));
    }

    /**
     * W005 is added under W001, then W005 and W003 are lifted together. Each moves below the rest
     * of its former parent's subtree, giving W001, W005, W002, W004, W003. In the second bill,
     * W006 is a child of W004 at index 4, so a new subordinate of W002 lands at index 5, after
     * W006, with pid 621.
     */
    @Test
    void pi8LevelUpOfRowsUnderDifferentParentsAndAddSubordinateBelowTheLastSubtree() {
        FormView view = FormView.open(FORM, 501L);
        view.selectRows("splitentry", 0);
        view.runOperation("addsubordinate");
        view.setValue("splitentry_wbsnumber", "W005", 1);
        view.selectRows("splitentry", 1, 3);
        view.runOperation("levelup");
        assertEquals(List.of("W001", "W005", "W002", "W004", "W003"), numbers(view));

        // a new subordinate of W002 goes below its last child W004 and W004's own child W006
        view = FormView.open(FORM, 501L);
        view.selectRows("splitentry", 3);
        view.runOperation("addsubordinate");
        view.setValue("splitentry_wbsnumber", "W006", 4);
        view.selectRows("splitentry", 1);
        view.runOperation("addsubordinate");
        assertEquals("W006", rows(view).get(4).getString("splitentry_wbsnumber"));
        assertEquals(621L, rows(view).get(5).getLong("pid"));
    }

    /**
     * W001 is a stage row and W003 is referenced, so both deletions fail, the latter reported as a
     * message rather than a tip, and four rows remain. Deleting W004 succeeds, leaving W001 to
     * W003 and an estamount of 300.
     */
    @Test
    void pi8DeleteEntryRefusesStageAndReferencedRowsAndReducesTheAmount() {
        FormView view = FormView.open(FORM, 501L);
        view.selectRows("splitentry", 0);
        assertFalse(view.runOperation("deleteentry").isSuccess());
        assertTrue(view.getNotifications("tip").contains("“W001”节点为项目阶段数据，不可删除。\n"));
        view.selectRows("splitentry", 2);
        assertFalse(view.runOperation("deleteentry").isSuccess());
        assertEquals(List.of("WBS编号“W003”已引用，不可删除。"), view.getMessages());
        assertEquals(4, rows(view).size());

        view.selectRows("splitentry", 3);
        assertTrue(view.runOperation("deleteentry").isSuccess());
        assertEquals(List.of("W001", "W002", "W003"), numbers(view));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) view.getModel().getValue("estamount")));
    }

    /**
     * A fresh bill has no clicked split row, so newsubentry fails with a tip and adds nothing. On
     * 501, deleting a sub row of row 2 is refused and both stay. Under row 3, counts 4 and 6 total
     * 10; deleting the first leaves a total of 6 and a share of 6/6 = 100.00.
     */
    @Test
    void pi8NewAndDeleteSubEntryRecountTheRow() {
        FormView fresh = FormView.open(FORM);
        assertFalse(fresh.runOperation("newsubentry").isSuccess());
        assertEquals(List.of("请先选择一个项目拆分设置行。"), fresh.getNotifications("tip"));
        assertTrue(fresh.getModel().getEntryEntity("subsplitentry").isEmpty());

        FormView view = FormView.open(FORM, 501L);
        view.rowClick("splitentry", 2);
        view.selectRows("subsplitentry", 0);
        assertFalse(view.runOperation("deletesubentry").isSuccess());
        assertEquals(2, subRows(view, 2).size());

        view.rowClick("splitentry", 3);
        view.runOperation("newsubentry");
        view.setValue("subdate", "2024-05-01", 0, 3);
        view.setValue("subcount", new BigDecimal(4), 0, 3);
        view.runOperation("newsubentry");
        view.setValue("subcount", new BigDecimal(6), 1, 3);
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) view.getModel().getValue("splitentry_qty", 3)));
        view.selectRows("subsplitentry", 0);
        assertTrue(view.runOperation("deletesubentry").isSuccess());
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) view.getModel().getValue("splitentry_qty", 3)));
        assertEquals(new BigDecimal("100.00"), subRows(view, 3).get(0).getBigDecimal("subpercentage"));
    }

    /**
     * Submit must come before audit. The audited bill is stored with status C, marked as the
     * executive version, and its levels recomputed, so row 3, W004, is stored at level 2.
     */
    @Test
    void pi8AuditRefreshesLevelsAndMakesTheExecutiveVersion() {
        FormView view = FormView.open(FORM, 501L);
        assertTrue(view.runOperation("submit").isSuccess());
        assertTrue(view.runOperation("audit").isSuccess());
        DynamicObject stored = DataStore.get(FORM, 501L);
        assertEquals("C", stored.getString("billstatus"));
        assertTrue(stored.getBoolean("executiveversion"));
        assertEquals(2, stored.getDynamicObjectCollection("splitentry").get(3).getInt("level"));
    }

    /**
     * The export has a header row plus one line per split row, so four rows give a last row index
     * of 4. Column 2 holds the parent number, W002 for W003. Importing with rows present asks
     * under the import form id, and No opens nothing. After Yes, the returned JSON creates A01 and
     * A0101, links A0101 through parentnumber to A01's new id and maps unit m3 to unit 1. A01's
     * range from January 15 to March 10 gives three monthly sub rows, while A0101 has no dates and
     * gets none. A fresh bill with no rows opens the import form without asking.
     */
    @Test
    void pi9ExportAndImportSplitRows() throws Exception {
        FormView view = FormView.open(FORM, 501L);
        view.runOperation("exportexcel");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(view.getDownloads().get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("上级WBS编码", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(4, sheet.getLastRowNum());
            assertEquals("W003", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("W002", sheet.getRow(3).getCell(2).getStringCellValue());
        }

        view.runOperation("importexcel");
        assertEquals("pmfs_projectinitexcelimp", view.getConfirms().get(0).callBackId());
        view.answerConfirm(MessageBoxResult.No);
        assertNull(view.getOpenShownForm("pmfs_projectinitexcelimp"));
        view.runOperation("importexcel");
        view.answerConfirm(MessageBoxResult.Yes);
        view.closeShownForm("pmfs_projectinitexcelimp", "[{\"splitentry_wbsnumber\":\"A01\",\"splitentry_wbsname\":\"主体工程\","
                + "\"splitentry_planstarttime\":\"2024-01-15\",\"splitentry_planendtime\":\"2024-03-10\",\"splitentry_qty\":\"100\","
                + "\"splitentry_unit\":\"m3\"},{\"splitentry_wbsnumber\":\"A0101\",\"splitentry_wbsname\":\"基础\",\"parentnumber\":\"A01\"}]");
        assertEquals(List.of("A01", "A0101"), numbers(view));
        assertEquals(rows(view).get(0).getPkValue(), rows(view).get(1).getLong("pid"));
        assertEquals(1L, rows(view).get(0).getDynamicObject("splitentry_unit").getPkValue());
        assertEquals(3, subRows(view, 0).size());
        assertTrue(subRows(view, 1).isEmpty());
        // no rows: the import form opens without asking
        FormView fresh = FormView.open(FORM);
        fresh.runOperation("importexcel");
        assertNotNull(fresh.getOpenShownForm("pmfs_projectinitexcelimp"));
    }

    /**
     * The sub export lists row 2's two quantity rows, the second being 2024-02 with count 20. With
     * row 3 clicked, the import form gets "3" as curListRow. The returned rows name W004, so they
     * go to row 3 with its name and the given remark, and afterwards row 2 holds none. The total
     * is 1 + 3 = 4, so 3/4 = 75.00. After switching to bypercentage, an imported 40 percent for
     * W003 becomes a count of 12, worked out from the percentage and not read from the file.
     */
    @Test
    void pi10ExportAndImportQuantityRowsByCountAndByPercentage() throws Exception {
        FormView view = FormView.open(FORM, 501L);
        view.runOperation("exportsubexcel");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(view.getDownloads().get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("2024-02", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals(20d, sheet.getRow(2).getCell(3).getNumericCellValue());
        }

        view.rowClick("splitentry", 3);
        view.runOperation("importsubexcel");
        FormShowParameter form = view.getOpenShownForm("callBackImportExcel");
        assertEquals("pmfs_proinitsubentryimp", form.getFormId());
        assertEquals("3", form.getCustomParam("curListRow"));
        view.closeShownForm("callBackImportExcel", "[{\"subwbsnumber\":\"W004\",\"subdate\":\"2024-01-01\",\"subcount\":1},"
                + "{\"subwbsnumber\":\"W004\",\"subdate\":\"2024-02-01\",\"subcount\":3,\"subremark\":\"二月\"}]");
        assertTrue(view.getNotifications("success").contains("导入成功。"));
        assertTrue(subRows(view, 2).isEmpty());
        DynamicObjectCollection subs = subRows(view, 3);
        assertEquals("安装", subs.get(1).getString("subwbsname"));
        assertEquals("二月", subs.get(1).getString("subremark"));
        assertEquals(new BigDecimal("75.00"), subs.get(1).getBigDecimal("subpercentage"));
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) view.getModel().getValue("splitentry_qty", 3)));

        view = FormView.open(FORM, 501L);
        view.setValue("splitmethod", "bypercentage");
        view.answerConfirm(MessageBoxResult.Yes);
        view.runOperation("importsubexcel");
        view.closeShownForm("callBackImportExcel", "[{\"subwbsnumber\":\"W003\",\"subdate\":\"2024-01-01\",\"subpercentage\":40}]");
        assertEquals(0, new BigDecimal(12).compareTo(subRows(view, 2).get(0).getBigDecimal("subcount")));
    }
}
