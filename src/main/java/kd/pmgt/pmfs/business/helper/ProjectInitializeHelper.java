/*
 * Reads and rebuilds the split rows (splitentry) of a project initialization and answers a few
 * lookups about it. getProjectInitialize loads the highest audited executive version, and
 * checkWBSIsReferenced asks whether a progress report points at a WBS id. Export and import share
 * COLUMNS, cut by columns() to the fields the split row has, so both use the same columns in the
 * same order. Export turns each row's pid into the parent's WBS number, and import turns that
 * number back into a pid. On import a parent row must come before its children in the JSON array.
 */
package kd.pmgt.pmfs.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmfs.business.manage.ProjectInitializeSubEntryExcelSupport;

/** Project initialization (pmfs_projectinitialize): the executive version, ids, WBS references, Excel of the split rows. */
public final class ProjectInitializeHelper {

    /**
     * getInstance hands out this one instance; the helper keeps no state between calls.
     */
    private static final ProjectInitializeHelper INSTANCE = new ProjectInitializeHelper();
    private static final String ENTRY = "splitentry";
    /**
     * parentnumber is not a field of the split row: export fills it from pid, and import only
     * reads it to link a row to its parent.
     */
    private static final String PARENT = "parentnumber";
    /** Columns of the split-row Excel and keys of the import JSON: field key (or parentnumber) and title. */
    private static final String[][] COLUMNS = {{"splitentry_wbsnumber", "WBS编码"}, {"splitentry_wbsname", "WBS名称"},
            {PARENT, "上级WBS编码"}, {"splitentry_type", "类型"}, {"splitentry_milestone", "里程碑"},
            {"splitentry_planstarttime", "计划开始时间"}, {"splitentry_planendtime", "计划完成时间"},
            {"splitentry_qty", "数量"}, {"splitentry_unit", "计量单位"}, {"splitentry_price", "单价"},
            {"splitentry_amount", "金额"}, {"splitentry_remark", "备注"}};

    private ProjectInitializeHelper() {
    }

    public static ProjectInitializeHelper getInstance() {
        return INSTANCE;
    }

    /** The project's audited executive initialization (the highest version), or null. */
    public DynamicObject getProjectInitialize(DynamicObject project) {
        if (project == null) {
            return null;
        }
        // Sorting by version descending puts the highest version first; only id and version are
        // loaded here, so the full bill is loaded again by its key.
        DynamicObject[] inits = BusinessDataServiceHelper.load("pmfs_projectinitialize", "id,version",
                new QFilter[] {new QFilter("project", "=", project.getPkValue()), new QFilter("executiveversion", "=", Boolean.TRUE),
                        new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())}, "version desc");
        return inits.length == 0 ? null : BusinessDataServiceHelper.loadSingle(inits[0].getPkValue(), "pmfs_projectinitialize");
    }

    /** A new id for a record of the type. */
    public Long createID(DynamicObjectType type) {
        return ORM.create().genLongId(type.getName());
    }

    /** Whether a WBS (pmbs_wbs id, the resourcewbsid of a split row) is used by a progress report. */
    public boolean checkWBSIsReferenced(long wbsId) {
        // Matches a report whose header wbs is the id, or any of whose entry rows has it as
        // entrywbs.
        return QueryServiceHelper.exists("pmfs_progressreport",
                new QFilter[] {new QFilter("wbs", "=", wbsId).or("entryentity.entrywbs", "=", wbsId)});
    }

    /** Exports the split rows of the bill to an .xlsx file (parents by WBS number) that the view downloads. */
    public void exportModelEntry2Task(IFormView view, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        List<String[]> columns = columns(entries.getDynamicObjectType());
        // The map of row key to WBS number is filled for all rows before any row is written, so a
        // child listed before its parent still gets the parent's number.
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject entry : entries) {
            numbers.put(Long.valueOf(String.valueOf(entry.getPkValue())), entry.getString("splitentry_wbsnumber"));
        }
        List<Object[]> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject entry : entries) {
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                String key = columns.get(c)[0];
                DynamicProperty prop = entries.getDynamicObjectType().getProperty(key);
                // The parentnumber check must come first: it has no property, so prop is null for
                // it.
                if (PARENT.equals(key)) {
                    // A pid of 0, or one not among these rows, leaves the cell empty, which import
                    // reads back as a top-level row.
                    row[c] = numbers.get(entry.getLong("pid"));
                } else if ("basedata".equals(prop.getKind())) {
                    // Base data is written by number, which is what convert looks up on import.
                    row[c] = entry.getDynamicObject(key) == null ? null : entry.getDynamicObject(key).getString("number");
                } else if ("date".equals(prop.getKind())) {
                    // The full pattern gives 19 characters, so import parses it with the
                    // date-and-time pattern.
                    row[c] = entry.getDate(key) == null ? null : format.format(entry.getDate(key));
                } else if ("decimal".equals(prop.getKind())) {
                    row[c] = entry.getBigDecimal(key);
                } else {
                    row[c] = entry.getString(key);
                }
            }
            rows.add(row);
        }
        String[] titles = columns.stream().map(col -> col[1]).toArray(String[]::new);
        view.download(ProjectInitializeSubEntryExcelSupport.writeExcel("pmfs_projectinitialize_splitentry", titles, rows));
    }

    /**
     * Replaces the split rows by the rows of a JSON array (objects keyed as the export columns: field keys
     * of the split row and "parentnumber"; dates "yyyy-MM-dd[ HH:mm:ss]", units by number). Each row gets
     * a new id, its parent by number, level and leaf flag.
     */
    public void importTask2ModelEntry(IDataModel model, IFormView view, JSONArray rows) {
        DynamicObjectType type = model.getEntryEntity(ENTRY).getDynamicObjectType();
        List<String[]> columns = columns(type);
        Map<String, DynamicObject> byNumber = new HashMap<>();
        model.beginInit();
        try {
            // All existing split rows are removed first, so the import replaces the entry rather
            // than adding to it.
            model.deleteEntryData(ENTRY);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject json = rows.getJSONObject(i);
                int row = model.createNewEntryRow(ENTRY);
                for (String[] column : columns) {
                    // Keys that are missing or null in the JSON leave the new row's default value.
                    if (!PARENT.equals(column[0]) && json.get(column[0]) != null) {
                        model.setValue(column[0], convert(type.getProperty(column[0]), json.get(column[0])), row);
                    }
                }
                DynamicObject entry = model.getEntryRowEntity(ENTRY, row);
                // The new id also becomes resourcewbsid, the WBS id that checkWBSIsReferenced is
                // asked about.
                Long id = createID(type);
                entry.set("id", id);
                entry.set("resourcewbsid", id);
                // Only rows earlier in the array are in the map, so an unknown parent number, or
                // one that appears later, makes this a level-1 root. With a duplicate WBS number,
                // later children attach to the last row that had it.
                DynamicObject parent = byNumber.get(json.getString(PARENT));
                entry.set("pid", parent == null ? 0L : parent.getPkValue());
                // Level is the parent's plus one: under a level-1 row it is 2, and below that 3.
                entry.set("level", parent == null ? 1 : parent.getInt("level") + 1);
                // Each row starts as a leaf; its parent is set to non-leaf when the row arrives.
                entry.set("isleaf", Boolean.TRUE);
                if (parent != null) {
                    parent.set("isleaf", Boolean.FALSE);
                }
                byNumber.put(json.getString("splitentry_wbsnumber"), entry);
            }
        } finally {
            // also when a row fails: leave init mode and show the rows imported so far
            model.endInit();
            model.updateCache();
            view.updateView(ENTRY);
        }
        // Reached only when no row failed; the count is the size of the input array.
        view.showSuccessNotification(String.format(ResManager.loadKDString("已导入%s行项目拆分设置。",
                "ProjectInitializeHelper_0", "pmgt-pmfs-business", new Object[0]), rows.size()));
    }

    private static List<String[]> columns(DynamicObjectType type) {
        List<String[]> columns = new ArrayList<>();
        for (String[] column : COLUMNS) {
            // A column stays when the split row type has that field, or when it is parentnumber.
            if (PARENT.equals(column[0]) || type.getProperty(column[0]) != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static Object convert(DynamicProperty prop, Object value) {
        // The caller passes only non-null values, so the text is never "null".
        String text = String.valueOf(value).trim();
        switch (prop.getKind()) {
            case "basedata":
                // Looks the number up in the field's base entity. No match gives null, which
                // clears the field; with several matches the first is used.
                DynamicObject[] found = BusinessDataServiceHelper.load(prop.getBaseEntityId(), "id,number",
                        new QFilter[] {new QFilter("number", "=", text)});
                return found.length == 0 ? null : found[0].getPkValue();
            case "date":
                // A numeric JSON value is taken as epoch milliseconds.
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                try {
                    // Text longer than 10 characters, the length of yyyy-MM-dd, is parsed with the
                    // time part. A failure raises a business error that stops the import; the
                    // finally block in the import still shows the rows written so far.
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”格式不正确。",
                            "ProjectInitializeHelper_1", "pmgt-pmfs-business", new Object[0]), text));
                }
            case "decimal":
                // Text that is not a number throws NumberFormatException, which is not caught
                // here.
                return new BigDecimal(text);
            default:
                return text;
        }
    }
}
