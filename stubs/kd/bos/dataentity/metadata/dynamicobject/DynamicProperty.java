// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field of an entity. Kinds: "pk", "text", "localetext", "integer", "long", "decimal", "boolean", "date",
 * "combo", "basedata", "mulbasedata", "itemclass", "entry".
 */
public class DynamicProperty {
    private final String name;
    private final String kind;
    private String baseEntityId;
    private String typePropName;
    private DynamicObjectType itemType;
    private boolean mustInput;
    private Object defaultValue;
    int ordinal = -1;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity of a basedata or mulbasedata field. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** For an item-class field: the field whose value names the referenced entity. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The row type of an entry or of a mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** basedata or itemclass: the value is one referenced DynamicObject. */
    public boolean isReference() {
        return "basedata".equals(kind) || "itemclass".equals(kind);
    }

    /** entry or mulbasedata: the value is a DynamicObjectCollection. */
    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Object getDefaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
            case "pk":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return defaultValue;
        }
    }

    /** The default of a field whose kind has none (a combo's default item, from the metadata "combo:value"). */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Sets the value of the property of this name on the given object (of this or another type). */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
