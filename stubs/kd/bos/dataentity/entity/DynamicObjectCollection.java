// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of data entities that knows its element type and owner. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Creates a row of the element type, adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    private void adopt(DynamicObject row, int index) {
        if (row != null && row.getDynamicObjectType().getProperty("seq") != null
                && row.getInt("seq") == 0) {
            row.set("seq", index + 1);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            add(r);
        }
        return !rows.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        int i = index;
        for (DynamicObject r : rows) {
            add(i++, r);
        }
        return !rows.isEmpty();
    }
}
