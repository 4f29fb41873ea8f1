package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the host platform's entry property: a collection of rows of one entry type.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private final EntryType itemType;

    public DynamicCollectionProperty(String name, EntryType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public EntryType getItemType() {
        return itemType;
    }
}
