/*
 * Reads a single bill-type parameter record, matched on the entity's name and the bill type id,
 * and returns one field from it.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数帮助类：参数为 bos_billtypeparameter，按单据标识（formid）与单据类型（billtype）存放
 */
public class BillTypeParameterHelper {

    /**
     * Both filters must match, and the record comes from the cache.
     */
    public static DynamicObject getBillTypeParameter(MainEntityType entityType, long billTypeId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtypeparameter", new QFilter[]{
                new QFilter("formid", "=", entityType.getName()), new QFilter("billtype", "=", billTypeId)});
    }

    public static Object getBillTypeParameterValue(MainEntityType entityType, Long billTypeId, String key) {
        // Returns null without a lookup when there is no bill type. A missing parameter record
        // also gives null, just as a null field value does.
        if (billTypeId == null) {
            return null;
        }
        DynamicObject parameter = getBillTypeParameter(entityType, billTypeId);
        return parameter == null ? null : parameter.get(key);
    }
}
