// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Stub-only: the in-memory database of the stand-in platform, one table per entity id. It keeps copies
 * (references kept as shallow snapshots); every read returns fresh copies whose references are resolved
 * from the store by id (the whole reachable graph, one instance per record within one read).
 */
public final class DataStore {
    private static final Map<String, LinkedHashMap<String, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, DynamicObjectType> MINIMAL = new HashMap<>();
    /**
     * Numeric pks that are put or loaded raise this counter through seen, so nextId stays above
     * every numeric id stored so far.
     */
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);

    private interface RefMap {
        DynamicObject map(DynamicObject owner, DynamicProperty p, DynamicObject ref);
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** A new unique id (increasing, above every id stored so far). */
    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    private static void seen(Object pk) {
        if (pk instanceof Number) {
            SEQ.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
    }

    /** Saves a copy of a main-entity object; missing ids (of it and its rows) are assigned in place. */
    public static synchronized void put(DynamicObject o) {
        if (o.getDynamicObjectType().getParentType() != null) {
            throw new KDException("只能保存主实体: " + o.getDynamicObjectType().getName());
        }
        assignIds(o);
        // The stored copy keeps references as snapshots with only ids below them, so later edits
        // to o do not reach it; ids from assignIds, though, are written into o itself.
        table(o.getDynamicObjectType().getName()).put(ObjectConverter.pkKey(o.getPkValue()),
                copyInto(o, new DynamicObject(o.getDynamicObjectType()), DataStore::snapshot));
    }

    /** A fresh copy of the record, references resolved; null when absent. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        // Reader resolves each reference again from its current stored record, so records saved
        // after this one still show through its references.
        return stored == null ? null : new Reader().record(entity, stored);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return find(entity, pk) != null;
    }

    /** Fresh copies of the records that satisfy all filters (null filters skipped), ordered by "f asc, g.h desc". */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        Reader reader = new Reader();
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            // One Reader serves the whole query, so results referencing the same record share one
            // instance of it.
            DynamicObject o = reader.record(entity, stored);
            if (QFilter.testAll(filters, o)) {
                out.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            out.sort(comparator(orderBy));
        }
        return out;
    }

    public static List<DynamicObject> all(String entity) {
        return query(entity, null, null);
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(ObjectConverter.pkKey(pk));
    }

    /** A referenced object: the stored record (fresh copy) or, when absent, an object holding only the id. */
    public static synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored != null ? new Reader().record(entity, stored) : shell(entity, pk);
    }

    /** Reads a data file: {"entity": [ {"id": 1, "field": value, "ref": id, "entry": [ {...} ]} ]}. */
    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(e.getKey());
            for (Object rec : (JSONArray) e.getValue()) {
                DynamicObject o = fromJson(type, (JSONObject) rec, false);
                assignIds(o);
                // Unlike put, the built object is stored as is, its references kept as id-only
                // shells because fromJson runs with resolve false.
                table(e.getKey()).put(ObjectConverter.pkKey(o.getPkValue()), o);
            }
        }
    }

    private static LinkedHashMap<String, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static DynamicObject find(String entity, Object pk) {
        LinkedHashMap<String, DynamicObject> t = DATA.get(entity);
        return t == null || pk == null ? null : t.get(ObjectConverter.pkKey(pk));
    }

    private static void assignIds(DynamicObject o) {
        DynamicProperty pk = o.getDynamicObjectType().getPrimaryKey();
        if (pk != null) {
            if (ObjectConverter.isEmptyPk(o.getPkValue())) {
                o.set(pk.getName(), nextId());
            } else {
                seen(o.getPkValue());
            }
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (p.isCollection() && o.get(p.getName()) instanceof DynamicObjectCollection) {
                o.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    private static DynamicObjectType typeOf(String entity) {
        if (EntityMetadataCache.exists(entity)) {
            return EntityMetadataCache.getDataEntityType(entity);
        }
        // An entity without metadata gets a fixed type of id, number and name, built once and
        // reused, so a reference to it can still hold its id.
        return MINIMAL.computeIfAbsent(entity, k -> {
            DynamicObjectType t = new DynamicObjectType(k);
            t.addProperty(new DynamicProperty("id", "pk"));
            t.addProperty(new DynamicProperty("number", "text"));
            t.addProperty(new DynamicProperty("name", "localetext"));
            return t;
        });
    }

    private static DynamicObject shell(String entity, Object pk) {
        DynamicObject o = new DynamicObject(typeOf(entity));
        o.set("id", pk);
        return o;
    }

    private static DynamicObject idShell(DynamicObject ref) {
        DynamicObject o = new DynamicObject(ref.getDynamicObjectType());
        if (ref.getDynamicObjectType().getPrimaryKey() != null) {
            o.set(ref.getDynamicObjectType().getPrimaryKey().getName(), ref.getPkValue());
        }
        return o;
    }

    /** What a saved record keeps of a reference: its own values, its references as ids only. */
    private static DynamicObject snapshot(DynamicObject owner, DynamicProperty p, DynamicObject ref) {
        return copyInto(ref, new DynamicObject(ref.getDynamicObjectType()), (o, q, r) -> idShell(r));
    }

    private static String targetEntity(DynamicObject owner, DynamicProperty p, Object ref) {
        if (p.getBaseEntityId() != null) {
            return p.getBaseEntityId();
        }
        if (p.getTypePropName() != null && owner.containsProperty(p.getTypePropName())) {
            String t = owner.getString(p.getTypePropName());
            if (t != null && !t.isEmpty()) {
                return t;
            }
        }
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getDynamicObjectType().getName() : null;
    }

    /** Copies values of src into dst: rows deep, references through refs, dates and locale texts copied. */
    private static DynamicObject copyInto(DynamicObject src, DynamicObject dst, RefMap refs) {
        for (DynamicProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection && p.isCollection()) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p.getName());
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add(copyInto(row, new DynamicObject(row.getDynamicObjectType()), refs));
                }
                continue;
            }
            if (p.isReference() && v != null && !(v instanceof DynamicObject)) {
                String entity = targetEntity(src, p, null);
                // A bare id is wrapped in a shell of the target entity; an empty id, or one whose
                // entity cannot be told, is kept as null.
                v = ObjectConverter.isEmptyPk(v) || entity == null ? null : shell(entity, v);
            }
            if (v instanceof DynamicObject && p.isReference()) {
                v = refs.map(src, p, (DynamicObject) v);
            } else if (v instanceof Number && "boolean".equals(p.getKind())) {
                v = ObjectConverter.getBoolean(v); // a plain set of 0/1 is kept as the boolean the database stores
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).copy();
            } else if (v instanceof ILocaleString) {
                v = new LocaleString(((ILocaleString) v).getLocaleValue());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.set(p.getName(), v);
        }
        return dst;
    }

    /** One read: resolves references from the store, one copy per record (cycles give the same instance). */
    private static final class Reader implements RefMap {
        private final Map<String, DynamicObject> byId = new HashMap<>();
        private final Map<DynamicObject, DynamicObject> byIdentity = new IdentityHashMap<>();

        DynamicObject record(String entity, DynamicObject stored) {
            String key = entity + "#" + ObjectConverter.pkKey(stored.getPkValue());
            DynamicObject c = byId.get(key);
            if (c == null) {
                c = new DynamicObject(stored.getDynamicObjectType());
                // The copy is registered before its values are filled, so a cycle back to this
                // record returns the half-built instance instead of recursing forever.
                byId.put(key, c);
                copyInto(stored, c, this);
            }
            return c;
        }

        @Override
        public DynamicObject map(DynamicObject owner, DynamicProperty p, DynamicObject ref) {
            String entity = targetEntity(owner, p, ref);
            DynamicObject stored = find(entity, ref.getPkValue());
            if (stored != null) {
                return record(entity, stored);
            }
            // A reference whose record is not stored is copied once per source instance, keyed by
            // identity since it has no stored entry.
            DynamicObject c = byIdentity.get(ref);
            if (c == null) {
                c = new DynamicObject(ref.getDynamicObjectType());
                byIdentity.put(ref, c);
                copyInto(ref, c, this);
            }
            return c;
        }
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> all = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                List<Object> x = QFilter.values(a, w[0]);
                List<Object> y = QFilter.values(b, w[0]);
                Object xv = x.isEmpty() ? null : x.get(0);
                Object yv = y.isEmpty() ? null : y.get(0);
                if (xv == null || yv == null) {
                    // A record with no value on the path sorts before any with one, then desc
                    // reverses that; values that cannot be compared count as equal.
                    return xv == null ? (yv == null ? 0 : -1) : 1;
                }
                Integer r = QFilter.compare(xv, yv);
                return r == null ? 0 : r;
            };
            all = all.thenComparing(desc ? c.reversed() : c);
        }
        return all;
    }

    /** Builds an object of the type from JSON (data file format); references by id, resolved now or as ids. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json, boolean resolve) {
        DynamicObject o = new DynamicObject(type);
        List<Map.Entry<String, Object>> itemClasses = new ArrayList<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new KDException("数据字段不存在: " + type.getName() + "." + e.getKey());
            }
            if ("itemclass".equals(p.getKind())) {
                itemClasses.add(e);
            } else {
                setJson(o, p, e.getValue(), resolve);
            }
        }
        // Item-class fields go last because their target entity may come from the type field named
        // by getTypePropName, which must be set first.
        for (Map.Entry<String, Object> e : itemClasses) {
            setJson(o, type.getProperty(e.getKey()), e.getValue(), resolve);
        }
        return o;
    }

    private static Object ref(DynamicObject owner, DynamicProperty p, Object v, boolean resolve) {
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).get("id");
        }
        String entity = targetEntity(owner, p, null);
        if (ObjectConverter.isEmptyPk(v) || entity == null) {
            return null;
        }
        Object id = ObjectConverter.isNumeric(v) ? (Object) ObjectConverter.getLong(v) : v.toString();
        return resolve ? reference(entity, id) : shell(entity, id);
    }

    private static void setJson(DynamicObject o, DynamicProperty p, Object v, boolean resolve) {
        String name = p.getName();
        switch (p.getKind()) {
            case "entry":
                if (v != null) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                    for (Object r : (JSONArray) v) {
                        rows.add(fromJson(p.getItemType(), (JSONObject) r, resolve));
                    }
                }
                return;
            case "mulbasedata":
                if (v != null) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                    for (Object r : (JSONArray) v) {
                        if (r instanceof JSONObject && ((JSONObject) r).containsKey("fbasedataid")) {
                            rows.add(fromJson(p.getItemType(), (JSONObject) r, resolve));
                        } else {
                            rows.addNew().set("fbasedataid",
                                    ref(o, p.getItemType().getProperty("fbasedataid"), r, resolve));
                        }
                    }
                }
                return;
            case "basedata":
            case "itemclass":
                o.set(name, ref(o, p, v, resolve));
                return;
            default:
                o.set(name, value(p, v));
        }
    }

    /** A plain JSON value converted to the field's kind. */
    public static Object value(DynamicProperty p, Object v) {
        if (v == null) {
            return p.getDefaultValue();
        }
        switch (p.getKind()) {
            case "pk":
            case "long":
                return ObjectConverter.isNumeric(v) ? (Object) ObjectConverter.getLong(v) : v.toString();
            case "integer":
                return ObjectConverter.getInt(v);
            case "decimal":
                return ObjectConverter.getBigDecimal(v);
            case "boolean":
                return ObjectConverter.getBoolean(v);
            case "date":
                return ObjectConverter.getDate(v);
            case "localetext":
                if (v instanceof Map) {
                    LocaleString ls = new LocaleString();
                    ((Map<?, ?>) v).forEach((k, t) -> ls.setItem(String.valueOf(k), t == null ? null : t.toString()));
                    return ls;
                }
                return v instanceof ILocaleString ? v : new LocaleString(v.toString());
            default:
                return v.toString();
        }
    }

    /** The data-file JSON of an object: references as ids, mulbasedata as id arrays, dates as text. */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray arr = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    arr.add("mulbasedata".equals(p.getKind()) ? row.get("fbasedataid_id") : toJson(row));
                }
                v = arr;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = ObjectConverter.getString(v);
            }
            json.put(p.getName(), v);
        }
        return json;
    }
}
