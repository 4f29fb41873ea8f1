/*
 * Rows added get the parent, if set; addNew with no row type yet makes an "entry" row type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the host platform's entry collection: rows of one entry type that know their parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    void setParent(Object parent) {
        this.parent = parent;
        if (itemType == null && !isEmpty()) {
            itemType = get(0).getDynamicObjectType();
        }
    }

    public DynamicObject addNew() {
        if (itemType == null) {
            itemType = new EntryType("entry");
        }
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }
}
