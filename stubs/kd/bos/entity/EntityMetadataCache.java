// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

/** Entity types built from the classpath resources metadata/&lt;id&gt;.json, cached. */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> KINDS = Set.of("text", "localetext", "integer", "long", "decimal", "boolean",
            "date", "combo");

    public static MainEntityType getDataEntityType(String id) {
        if (id == null || id.isEmpty()) {
            throw new KDException("实体编码为空");
        }
        MainEntityType t = CACHE.get(id);
        if (t == null) {
            t = build(id);
            MainEntityType old = CACHE.putIfAbsent(id, t);
            t = old == null ? t : old;
        }
        return t;
    }

    /** Stub-only: whether metadata/&lt;id&gt;.json exists. */
    public static boolean exists(String id) {
        return id != null && !id.isEmpty() && (CACHE.containsKey(id) || loader().getResource(path(id)) != null);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? EntityMetadataCache.class.getClassLoader() : cl;
    }

    private static String path(String id) {
        return "metadata/" + id + ".json";
    }

    /**
     * Types here come from one classpath JSON file, which keeps only fields, mustinput, plugins,
     * operations and controls. The platform builds its entity types from the form metadata
     * deployed to it.
     */
    private static MainEntityType build(String id) {
        String text;
        try (InputStream in = loader().getResourceAsStream(path(id))) {
            if (in == null) {
                throw new KDException("实体元数据不存在: " + id);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException("读取实体元数据失败: " + id, e);
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        MainEntityType t = new MainEntityType(id);
        Set<String> must = new HashSet<>();
        JSONArray mustArr = json.getJSONArray("mustinput");
        if (mustArr != null) {
            mustArr.forEach(m -> must.add(m.toString().toLowerCase(Locale.ROOT)));
        }
        t.addProperty(new DynamicProperty("id", "pk"));
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            addFields(t, fields, must);
        }
        JSONArray plugins = json.getJSONArray("plugins");
        if (plugins != null) {
            plugins.forEach(p -> t.getPlugins().add(p.toString()));
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> t.getOperations().put(k, String.valueOf(v)));
        }
        JSONObject ctrls = json.getJSONObject("controls");
        if (ctrls != null) {
            ctrls.forEach((k, v) -> t.getControls().put(k, String.valueOf(v)));
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields, Set<String> must) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            Object spec = e.getValue();
            DynamicProperty p;
            if (spec instanceof JSONObject) {
                p = new DynamicProperty(name, "entry");
                DynamicObjectType row = new DynamicObjectType(name, t);
                row.addProperty(new DynamicProperty("id", "pk"));
                row.addProperty(new DynamicProperty("seq", "integer"));
                addFields(row, (JSONObject) spec, must);
                p.setItemType(row);
            } else {
                String s = String.valueOf(spec).trim();
                int colon = s.indexOf(':');
                String kind = (colon < 0 ? s : s.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
                String arg = colon < 0 ? null : s.substring(colon + 1).trim();
                p = new DynamicProperty(name, kind);
                if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
                    p.setBaseEntityId(arg);
                    if ("mulbasedata".equals(kind)) {
                        DynamicObjectType row = new DynamicObjectType(name, t);
                        row.addProperty(new DynamicProperty("id", "pk"));
                        DynamicProperty ref = new DynamicProperty("fbasedataid", "basedata");
                        ref.setBaseEntityId(arg);
                        row.addProperty(ref);
                        p.setItemType(row);
                    }
                } else if ("itemclass".equals(kind)) {
                    p.setTypePropName(arg);
                } else if ("combo".equals(kind)) {
                    p.setDefaultValue(arg);
                } else if (!KINDS.contains(kind)) {
                    throw new KDException("元数据字段类型不支持: " + t.getName() + "." + name + " = " + s);
                }
            }
            p.setMustInput(must.contains(name.toLowerCase(Locale.ROOT)));
            t.addProperty(p);
        }
    }
}
