// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The type of a data entity (main entity, entry row or mulbasedata row): its name and properties. */
public class DynamicObjectType {
    private final String name;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private DynamicObjectType parentType;
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public DynamicObjectType(String name, DynamicObjectType parentType) {
        this(name);
        this.parentType = parentType;
    }

    public String getName() {
        return name;
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    /** The property of that name, ignoring case; null when absent. */
    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : byName.get(propName.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    /** Adds a property (replacing one of the same name); a "pk" property becomes the primary key. */
    public DynamicProperty addProperty(DynamicProperty p) {
        DynamicProperty old = getProperty(p.getName());
        if (old != null) {
            p.ordinal = old.ordinal;
            properties.set(old.ordinal, p);
        } else {
            p.ordinal = properties.size();
            properties.add(p);
        }
        byName.put(p.getName().toLowerCase(Locale.ROOT), p);
        if ("pk".equals(p.getKind())) {
            primaryKey = p;
        }
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
