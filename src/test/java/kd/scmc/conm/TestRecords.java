/*
 * Test helpers that fill a DynamicObject from alternating field-name and value arguments and can
 * persist it at once.
 */
package kd.scmc.conm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds records for the tests: field names and values in pairs.
 */
public final class TestRecords {

    private TestRecords() {
    }

    public static DynamicObject set(DynamicObject object, Object... values) {
        // Expects an even count, with names at even indexes and values after them; a trailing
        // unpaired name overruns the array.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
