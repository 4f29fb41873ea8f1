package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the host platform's object type: a name and the properties declared so far. Objects
 * of one entity share one type, so a property set on one is found on all.
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        properties.put("id", new DynamicProperty("id"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** Declares a simple property, once. */
    public synchronized void declare(String propertyName) {
        properties.putIfAbsent(propertyName, new DynamicProperty(propertyName));
    }

    /** Declares an entry property, once, and returns its row type. */
    public synchronized EntryType declareCollection(String propertyName, DynamicObjectType rowType) {
        DynamicProperty property = properties.get(propertyName);
        if (!(property instanceof DynamicCollectionProperty)) {
            EntryType itemType = rowType instanceof EntryType ? (EntryType) rowType : new EntryType(propertyName);
            property = new DynamicCollectionProperty(propertyName, itemType);
            properties.put(propertyName, property);
        }
        return ((DynamicCollectionProperty) property).getItemType();
    }

    @Override
    public String toString() {
        return name;
    }
}
