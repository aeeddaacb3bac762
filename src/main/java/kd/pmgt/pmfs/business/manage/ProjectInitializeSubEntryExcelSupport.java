/*
 * Exports the WBS quantity rows of an open project initialization page to an .xlsx file.
 * executeExportTask finds the page's view in the session and reads its bill. It picks a date
 * pattern from the bill's split dimension and flattens the child rows of every split row into
 * arrays in TITLES column order. writeExcel does not depend on the page: it turns a title array
 * and row arrays into a one-sheet workbook in a temp file and returns that file's path.
 */
package kd.pmgt.pmfs.business.manage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.pmgt.pmbs.common.enums.projectinitialize.SplitDimensionEnum;

/** Excel export of the WBS quantity rows (subsplitentry) of a project initialization page. */
public class ProjectInitializeSubEntryExcelSupport {

    /**
     * Column order of each exported row; executeExportTask builds its arrays in this order and
     * writeExcel writes these as the first row.
     */
    private static final String[] TITLES = {"WBS编码", "WBS名称", "期间", "数量", "占比(%)", "备注"};

    /**
     * Exports the quantity rows of the page "parentpageid" (all split rows; only the titles when
     * "isExportData" is false) to an .xlsx file; returns the file's path, which the view downloads.
     */
    public String executeExportTask(Map<String, Object> params) {
        String pageId = String.valueOf(params.get("parentpageid"));
        // The page id must belong to a view in the current session; otherwise the export stops
        // with a KDBizException that names the id.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new KDBizException("No page " + pageId);
        }
        // When no entryKey is passed, the child entry "subsplitentry" of each split row is read;
        // any other key reads that child entry instead.
        String entryKey = params.get("entryKey") == null ? "subsplitentry" : String.valueOf(params.get("entryKey"));
        DynamicObject bill = view.getModel().getDataEntity(true);
        String dimension = bill.getString("splitdimension");
        // Month split gives "yyyy-MM", hour split gives "yyyy-MM-dd HH", and any other value, null
        // included, gives "yyyy-MM-dd".
        SimpleDateFormat format = new SimpleDateFormat(SplitDimensionEnum.BY_MONTH.getValue().equals(dimension) ? "yyyy-MM"
                : SplitDimensionEnum.BY_HOUR.getValue().equals(dimension) ? "yyyy-MM-dd HH" : "yyyy-MM-dd");
        List<Object[]> rows = new ArrayList<>();
        // Only a Boolean.FALSE value skips the data, giving a title-only file; a missing value or
        // the string "false" still exports every row.
        if (!Boolean.FALSE.equals(params.get("isExportData"))) {
            for (DynamicObject split : bill.getDynamicObjectCollection("splitentry")) {
                for (DynamicObject sub : split.getDynamicObjectCollection(entryKey)) {
                    // Rows come out in split-row order, then child-row order. A null date becomes
                    // an empty cell, and the count and percentage stay numbers.
                    rows.add(new Object[] {sub.getString("subwbsnumber"), sub.getString("subwbsname"),
                            sub.getDate("subdate") == null ? null : format.format(sub.getDate("subdate")),
                            sub.getBigDecimal("subcount"), sub.getBigDecimal("subpercentage"), sub.getString("subremark")});
                }
            }
        }
        // The name also becomes the sheet and temp-file name; a missing entitynumber turns into
        // the text "null" by string concatenation.
        return writeExcel(params.get("entitynumber") + "_" + entryKey, TITLES, rows);
    }

    /** Writes a one-sheet .xlsx (title row, then one row per array) to a temp file; returns its absolute path. */
    public static String writeExcel(String name, String[] titles, List<Object[]> rows) {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            // Excel caps sheet names at 31 characters, so a longer name is cut to its first 31.
            Sheet sheet = book.createSheet(name.length() > 31 ? name.substring(0, 31) : name);
            List<Object[]> all = new ArrayList<>(rows.size() + 1);
            all.add(titles);
            all.addAll(rows);
            for (int r = 0; r < all.size(); r++) {
                Row row = sheet.createRow(r);
                Object[] values = all.get(r);
                for (int c = 0; c < values.length; c++) {
                    Object value = values[c];
                    Cell cell = row.createCell(c);
                    // Numbers become numeric cells through doubleValue, so a BigDecimal with more
                    // digits than a double holds is rounded. Null values leave the cell created
                    // but blank.
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
            // The temp file's name starts with the sheet name and a dash; the workbook is written
            // before the try block closes it.
            Path file = Files.createTempFile(name + "-", ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            // An I/O failure while creating or writing the file reaches the caller as a
            // KDBizException carrying the IOException's message.
            throw new KDBizException(e.getMessage());
        }
    }
}
