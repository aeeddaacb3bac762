// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DataStore;

/**
 * A data entity: values by property of its type. Names ignore case; "a.b.c" walks referenced objects
 * (null in the middle gives null); "x_id" is the primary key of the object referenced by x (0 when empty).
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (DynamicProperty p : type.getProperties()) {
            values[p.getOrdinal()] = p.isCollection()
                    ? new DynamicObjectCollection(p.getItemType(), this) : p.getDefaultValue();
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : raw(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private Object raw(DynamicProperty p) {
        int i = p.getOrdinal();
        return i < values.length ? values[i] : null;
    }

    private void store(DynamicProperty p, Object v) {
        int i = p.getOrdinal();
        if (i >= values.length) {
            values = Arrays.copyOf(values, type.getProperties().size());
        }
        values[i] = v;
    }

    private KDException unknown(String name) {
        return new KDException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
    }

    /** The property x of a name "x_id" when x is a basedata/itemclass/mulbasedata-row field, else null. */
    private DynamicProperty idProperty(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            return p != null && p.isReference() ? p : null;
        }
        return null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return raw(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection) {
                return null;
            }
            throw new KDException(name + ": " + name.substring(0, dot) + " is not a reference");
        }
        DynamicProperty ref = idProperty(name);
        if (ref != null) {
            Object v = raw(ref);
            return v == null ? Long.valueOf(0L) : ((DynamicObject) v).getPkValue();
        }
        throw unknown(name);
    }

    /** Stores the value as given; "x_id" sets x to the stored record of that id; "a.b" sets b on a. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            store(p, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        DynamicProperty ref = idProperty(name);
        if (ref == null) {
            throw unknown(name);
        }
        if (ObjectConverter.isEmptyPk(value)) {
            store(ref, null);
            return;
        }
        String entity = ref.getBaseEntityId();
        if (entity == null && ref.getTypePropName() != null) {
            entity = getString(ref.getTypePropName());
        }
        store(ref, entity == null ? null : DataStore.reference(entity, value));
    }

    public String getString(String name) {
        return ObjectConverter.getString(get(name));
    }

    public long getLong(String name) {
        return ObjectConverter.getLong(get(name));
    }

    public int getInt(String name) {
        return ObjectConverter.getInt(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return ObjectConverter.getBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return ObjectConverter.getBoolean(get(name));
    }

    public Date getDate(String name) {
        return ObjectConverter.getDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            if (p != null && p.isCollection()) {
                DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), this);
                store(p, c);
                return c;
            }
        }
        return (DynamicObjectCollection) v;
    }

    /** The multi-language value; a plain string or null is turned into a LocaleString kept in the object. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = v == null ? new LocaleString() : new LocaleString(v.toString());
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            store(p, ls);
        }
        return ls;
    }

    @Override
    public String toString() {
        return "DynamicObject(" + type.getName() + "#" + getPkValue() + ")";
    }
}
