package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the data model the host hands to a form plug-in: one bill object. An entry field is
 * found in the entry whose rows declare it ("billentry" when none does yet). There are no change
 * events here, so init mode changes nothing.
 */
public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return entryOf(name).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        entryOf(name).get(rowIndex).set(name, value);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    private DynamicObjectCollection entryOf(String fieldName) {
        for (DynamicProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getItemType().getProperty(fieldName) != null) {
                return dataEntity.getDynamicObjectCollection(property.getName());
            }
        }
        return dataEntity.getDynamicObjectCollection("billentry");
    }
}
