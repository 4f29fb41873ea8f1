package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's object cloner: a deep copy of the object and its entry rows,
 * keys kept unless asked to clear them.
 */
public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject copy = DataStore.copy((DynamicObject) dataEntity);
        if (clearPrimaryKeyValue) {
            copy.setPkValue(0L);
        }
        return copy;
    }
}
