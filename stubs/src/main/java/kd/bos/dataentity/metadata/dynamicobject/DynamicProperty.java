package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's simple property: reads one named value of an object.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private Object defaultValue;

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** The value a new object starts with (a declared decimal field starts at 0). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
