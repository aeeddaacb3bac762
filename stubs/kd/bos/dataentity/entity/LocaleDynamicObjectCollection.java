// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The rows of a multi-language value: one row per locale with "localeid" and the field's own name
 * (the value in that locale). The data model passes this as new/old value of a localetext field change.
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private final String propName;

    public LocaleDynamicObjectCollection(String propName) {
        super(TYPES.computeIfAbsent(propName.toLowerCase(), LocaleDynamicObjectCollection::rowType), null);
        this.propName = propName;
    }

    private static DynamicObjectType rowType(String propName) {
        DynamicObjectType t = new DynamicObjectType(propName + "_lang");
        t.addProperty(new DynamicProperty("pkid", "pk"));
        t.addProperty(new DynamicProperty("localeid", "text"));
        t.addProperty(new DynamicProperty(propName, "text"));
        return t;
    }

    /** Stub-only: the rows of a LocaleString (or plain string) value of field propName; null for null. */
    public static LocaleDynamicObjectCollection of(String propName, Object value) {
        if (value == null) {
            return null;
        }
        LocaleString ls = value instanceof LocaleString ? (LocaleString) value
                : value instanceof ILocaleString ? new LocaleString(((ILocaleString) value).getLocaleValue())
                : new LocaleString(value.toString());
        LocaleDynamicObjectCollection c = new LocaleDynamicObjectCollection(propName);
        ls.forEach((locale, text) -> {
            DynamicObject row = c.addNew();
            row.set("localeid", locale);
            row.set(propName, text);
        });
        return c;
    }

    /** Stub-only: back to a LocaleString. */
    public LocaleString toLocaleString() {
        LocaleString ls = new LocaleString();
        for (DynamicObject row : this) {
            ls.setItem(row.getString("localeid"), row.getString(propName));
        }
        return ls;
    }
}
