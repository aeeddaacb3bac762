// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.DataStore;

/**
 * The data model of a form view: one data entity of the form's MainEntityType, entry rows, current
 * and selected rows per entry. setValue converts by field kind and reports changes to the listener.
 */
public class DataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    /** entry key -> parent entry key ("" for an entry of the header). */
    private final Map<String, String> parentEntry = new HashMap<>();
    /** entry field -> its entry key. */
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private boolean init;
    private Consumer<PropertyChangedArgs> listener = e -> { };

    public DataModel(MainEntityType type) {
        this.type = type;
        scan(type, "");
        data = new DynamicObject(type);
    }

    private void scan(DynamicObjectType t, String entry) {
        for (DynamicProperty p : t.getProperties()) {
            String name = key(p.getName());
            if ("entry".equals(p.getKind())) {
                parentEntry.put(name, entry);
                scan(p.getItemType(), name);
            } else if (!entry.isEmpty()) {
                fieldEntry.putIfAbsent(name, entry);
            }
        }
    }

    private static String key(String k) {
        return k.toLowerCase(Locale.ROOT);
    }

    /** Stub-only: who hears the property changes (the view). */
    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    /** Stub-only: a new data entity with billstatus "A" when the form has it. */
    public void createNewData() {
        DynamicObject d = new DynamicObject(type);
        if (type.getProperty("billstatus") != null) {
            d.set("billstatus", "A");
        }
        setDataEntity(d);
    }

    /** Stub-only: replaces the data entity (load, refresh); current rows start at 0, no selection. */
    public void setDataEntity(DynamicObject d) {
        data = d;
        currentRows.clear();
        selectedRows.clear();
    }

    /** Stub-only: the entry holding a field, "" for a header field, null when the form has no such key. */
    public String entryOf(String field) {
        String k = key(field);
        DynamicProperty p = type.getProperty(k);
        if (p != null && !"entry".equals(p.getKind())) {
            return "";
        }
        return fieldEntry.get(k);
    }

    /** Stub-only: the parent entry of an entry ("" for an entry of the header), null for no such entry. */
    public String parentOf(String entry) {
        return parentEntry.get(key(entry));
    }

    public boolean isEntry(String key) {
        return parentEntry.containsKey(key(key));
    }

    /** Stub-only: the property of a field (header or entry), null when absent. */
    public DynamicProperty property(String field) {
        String e = entryOf(field);
        if (e == null) {
            return null;
        }
        return e.isEmpty() ? type.getProperty(field) : rowType(e).getProperty(field);
    }

    private DynamicObjectType rowType(String entry) {
        String parent = parentEntry.get(entry);
        DynamicObjectType owner = parent.isEmpty() ? type : rowType(parent);
        return owner.getProperty(entry).getItemType();
    }

    /** Stub-only: every non-entry field key of the form, entry fields included. */
    public List<String> fieldKeys() {
        List<String> keys = new ArrayList<>();
        type.getProperties().stream().filter(p -> !"entry".equals(p.getKind())).forEach(p -> keys.add(key(p.getName())));
        keys.addAll(fieldEntry.keySet());
        return keys;
    }

    /** Rows of an entry: for a sub-entry, those of parentRow (or the current row) of its parent entry. */
    private DynamicObjectCollection rows(String entry, int parentRow) {
        String e = key(entry);
        String parent = parentEntry.get(e);
        if (parent == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entry);
        }
        if (parent.isEmpty()) {
            return data.getDynamicObjectCollection(e);
        }
        DynamicObjectCollection prows = rows(parent, -1);
        int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        if (pr < 0 || pr >= prows.size()) {
            return new DynamicObjectCollection(rowType(e), null);
        }
        return prows.get(pr).getDynamicObjectCollection(e);
    }

    /** Stub-only: all rows of an entry, for a sub-entry under every parent row. */
    public List<DynamicObject> allRows(String entry) {
        String parent = parentEntry.get(key(entry));
        if (parent.isEmpty()) {
            return rows(entry, -1);
        }
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject p : allRows(parent)) {
            all.addAll(p.getDynamicObjectCollection(key(entry)));
        }
        return all;
    }

    private String requireField(String field) {
        String e = entryOf(field);
        if (e == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + field);
        }
        return e;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (isEntry(key)) {
            return rows(key, parentRow);
        }
        String e = requireField(key);
        if (e.isEmpty()) {
            return data.get(key);
        }
        DynamicObjectCollection rs = rows(e, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(e);
        return r >= 0 && r < rs.size() ? rs.get(r).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String e = requireField(key);
        DynamicObject target = data;
        int r = 0;
        if (!e.isEmpty()) {
            DynamicObjectCollection rs = rows(e, parentRow);
            r = row >= 0 ? row : getEntryCurrentRowIndex(e);
            if (r < 0 || r >= rs.size()) {
                throw new IllegalArgumentException("row " + r + " of " + e + " does not exist (" + rs.size() + " rows)");
            }
            target = rs.get(r);
        }
        DynamicProperty p = target.getDynamicObjectType().getProperty(key);
        Object nv = convert(p, value, target);
        Object old = target.get(p.getName());
        if (same(p, old, nv)) {
            return;
        }
        if ("mulbasedata".equals(p.getKind())) {
            DynamicObjectCollection c = target.getDynamicObjectCollection(p.getName());
            old = new DynamicObjectCollection(p.getItemType(), null, new ArrayList<>(c));
            c.clear();
            c.addAll((DynamicObjectCollection) nv);
            nv = c;
        } else {
            target.set(p.getName(), nv);
        }
        if (!init) {
            boolean locale = "localetext".equals(p.getKind());
            listener.accept(new PropertyChangedArgs(p, new ChangeData(
                    locale ? LocaleDynamicObjectCollection.of(p.getName(), old) : old,
                    locale ? LocaleDynamicObjectCollection.of(p.getName(), nv) : nv, r)));
        }
    }

    /** The value as the field kind stores it. */
    private Object convert(DynamicProperty p, Object v, DynamicObject target) {
        switch (p.getKind()) {
            case "text":
            case "combo":
                return ObjectConverter.getString(v);
            case "localetext":
                if (v == null) {
                    return null;
                }
                if (v instanceof LocaleDynamicObjectCollection c) {
                    return c.toLocaleString();
                }
                return v instanceof ILocaleString l ? LocaleString.fromMap(asMap(l)) : new LocaleString(v.toString());
            case "integer":
                return ObjectConverter.getInt(v);
            case "long":
            case "pk":
                return ObjectConverter.getLong(v);
            case "decimal":
                return ObjectConverter.getBigDecimal(v);
            case "boolean":
                return ObjectConverter.getBoolean(v);
            case "date":
                return ObjectConverter.getDate(v);
            case "basedata":
                return reference(p.getBaseEntityId(), v);
            case "itemclass":
                return reference(target.getString(p.getTypePropName()), v);
            case "mulbasedata":
                DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), null);
                for (Object o : items(v)) {
                    Object ref = o instanceof DynamicObject d && d.containsProperty("fbasedataid") ? d.get("fbasedataid") : o;
                    DynamicObject b = reference(p.getBaseEntityId(), ref);
                    if (b != null) {
                        c.addNew().set("fbasedataid", b);
                    }
                }
                return c;
            default:
                throw new IllegalArgumentException("cannot set " + p);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> asMap(ILocaleString l) {
        if (l instanceof Map<?, ?> m) {
            return (Map<String, String>) m;
        }
        return Map.of(LocaleString.CURRENT, Objects.toString(l.getLocaleValue(), ""));
    }

    private static Collection<?> items(Object v) {
        if (v == null) {
            return List.of();
        }
        if (v instanceof Collection<?> c) {
            return c;
        }
        if (v instanceof Object[] a) {
            return Arrays.asList(a);
        }
        if (v instanceof long[] a) {
            return Arrays.stream(a).boxed().toList();
        }
        if (v instanceof String s && s.contains(",")) {
            return Arrays.stream(s.split(",")).map(String::trim).toList();
        }
        return List.of(v);
    }

    /** A record of entity: the object itself when of that entity, else loaded by id from the store. */
    private static DynamicObject reference(String entity, Object v) {
        if (v instanceof ListSelectedRow r) {
            v = r.getPrimaryKeyValue();
        }
        if (v instanceof DynamicObject d) {
            if (entity == null || entity.equalsIgnoreCase(d.getDynamicObjectType().getName())) {
                return d;
            }
            DynamicObject s = DataStore.get(entity, d.getPkValue());
            return s != null ? s : d;
        }
        if (entity == null || ObjectConverter.isEmptyPk(v)) {
            return null;
        }
        return DataStore.get(entity, ObjectConverter.isNumeric(v) ? (Object) ObjectConverter.getLong(v) : v);
    }

    private static boolean same(DynamicProperty p, Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        switch (p.getKind()) {
            case "basedata":
            case "itemclass":
                return Objects.equals(ObjectConverter.pkKey(((DynamicObject) a).getPkValue()),
                        ObjectConverter.pkKey(((DynamicObject) b).getPkValue()));
            case "mulbasedata":
                return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
            case "decimal":
                return ObjectConverter.getBigDecimal(a).compareTo(ObjectConverter.getBigDecimal(b)) == 0;
            case "localetext":
                return Objects.equals(a.toString(), b.toString());
            default:
                return a.equals(b);
        }
    }

    private static List<String> ids(DynamicObjectCollection c) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : c) {
            DynamicObject b = row.getDynamicObject("fbasedataid");
            ids.add(b == null ? null : ObjectConverter.pkKey(b.getPkValue()));
        }
        return ids;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rs = rows(entryKey, -1);
        return row >= 0 && row < rs.size() ? rs.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rs = rows(entryKey, -1);
        if (rs.getParent() == null && !parentEntry.get(key(entryKey)).isEmpty()) {
            return -1;
        }
        // Adding the row here raises no add-row event, whereas the platform's model tells the form
        // plug-ins (afterAddRow); only the row list and the current row index change.
        rs.add(new DynamicObject(rs.getDynamicObjectType()));
        int row = rs.size() - 1;
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        setEntryCurrentRowIndex(entryKey, 0);
        selectedRows.remove(key(entryKey));
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        String e = key(entryKey);
        DynamicObjectCollection rs = rows(e, -1);
        TreeSet<Integer> del = new TreeSet<>();
        for (int r : rows) {
            if (r >= 0 && r < rs.size()) {
                del.add(r);
            }
        }
        // Rows are removed without any delete-row event, whereas the platform's model tells the
        // form plug-ins (afterDeleteRow) when entry rows are deleted.
        for (int r : del.descendingSet()) {
            rs.remove(r);
        }
        for (int i = 0; i < rs.size(); i++) {
            if (rs.get(i).containsProperty("seq")) {
                rs.get(i).set("seq", i + 1);
            }
        }
        int cur = currentRows.getOrDefault(e, 0);
        currentRows.put(e, Math.max(0, cur - del.headSet(cur).size()));
        selectedRows.put(e, Arrays.stream(selectedRows.getOrDefault(e, new int[0]))
                .filter(r -> !del.contains(r)).map(r -> r - del.headSet(r).size()).toArray());
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey, -1).size();
        return size == 0 ? -1 : Math.min(currentRows.getOrDefault(key(entryKey), 0), size - 1);
    }

    /** Makes a row current; the current rows of its sub-entries go back to 0. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        String e = key(entryKey);
        currentRows.put(e, row);
        parentEntry.forEach((child, parent) -> {
            if (parent.equals(e)) {
                setEntryCurrentRowIndex(child, 0);
                selectedRows.remove(child);
            }
        });
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    /** Stub-only: the selected rows of an entry grid, ascending. */
    public int[] getSelectedRows(String entryKey) {
        int size = rows(entryKey, -1).size();
        return Arrays.stream(selectedRows.getOrDefault(key(entryKey), new int[0])).filter(r -> r >= 0 && r < size)
                .sorted().toArray();
    }

    /** Stub-only: selects rows of an entry grid; the first becomes the current row. */
    public void setSelectedRows(String entryKey, int... rows) {
        if (rows.length > 0) {
            setEntryCurrentRowIndex(entryKey, rows[0]);
        }
        selectedRows.put(key(entryKey), Arrays.stream(rows).distinct().toArray());
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // This stub ignores includeEntries and returns the same entity as getDataEntity(), with
        // every entry row already in it. On the platform, the flag decides whether the entry rows
        // are included.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    /** Rows live in the data entity itself: nothing to refresh. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
