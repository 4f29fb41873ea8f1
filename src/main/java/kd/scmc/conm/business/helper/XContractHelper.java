/*
 * Reports whether a change bill entity has row cancel enabled, according to its change model
 * record.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同变更帮助类
 */
public class XContractHelper {

    /**
     * 变更单是否启用行取消：读取变更模型（msbd_changemodel）中该变更单实体的行取消设置，未设置为否
     *
     * @param xBillEntity 变更单实体标识
     */
    public static Boolean isRowCancel(String xBillEntity) {
        // Looks up the change model for this change bill entity from the cache.
        DynamicObject changeModel = BusinessDataServiceHelper.loadSingleFromCache("msbd_changemodel",
                new QFilter[]{new QFilter("xbillentity", "=", xBillEntity)});
        // A missing change model counts as false, so the method never returns null.
        return changeModel != null && changeModel.getBoolean("isrowcancel");
    }
}
