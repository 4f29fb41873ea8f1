package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's direct delete service over the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        int deleted = 0;
        for (Object pk : pks) {
            if (DataStore.delete(type.getName(), pk)) {
                deleted++;
            }
        }
        return deleted;
    }
}
