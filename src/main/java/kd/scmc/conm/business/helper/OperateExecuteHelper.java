/*
 * Runs save, submit or audit through OperationServiceHelper inside the transaction handle from
 * TX.required, and reports the outcome as a ReturnResultInfo. The three public methods differ only
 * in the operation key; save passes bill objects, while submit and audit pass primary keys. When
 * the operation fails and isRollback is TRUE, the transaction is marked for rollback before the
 * handle closes.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;

/**
 * 单据操作执行帮助类：isRollback 为 TRUE 时，操作有失败的单据则整体回滚
 */
public class OperateExecuteHelper {

    public static ReturnResultInfo executeSave4Rollback(String entity, DynamicObject[] bills, OperateOption option,
            Boolean isRollback) {
        return execute("save", entity, bills, option, isRollback);
    }

    public static ReturnResultInfo executeSubmit4Rollback(String entity, Object[] pkIds, OperateOption option,
            Boolean isRollback) {
        return execute("submit", entity, pkIds, option, isRollback);
    }

    public static ReturnResultInfo executeAudit4Rollback(String entity, Object[] pkIds, OperateOption option,
            Boolean isRollback) {
        return execute("audit", entity, pkIds, option, isRollback);
    }

    private static ReturnResultInfo execute(String operateKey, String entity, Object[] dataOrPks, OperateOption option,
            Boolean isRollback) {
        ReturnResultInfo info = new ReturnResultInfo();
        // Try-with-resources closes the handle once the operation and any markRollback call are
        // done.
        try (TXHandle tx = TX.required()) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, dataOrPks,
                    option == null ? OperateOption.create() : option);
            info.setSuccess(result.isSuccess());
            info.setMessage(result.getMessage());
            // Boolean.TRUE.equals makes a null isRollback behave like false.
            if (!result.isSuccess() && Boolean.TRUE.equals(isRollback)) {
                tx.markRollback();
            } else {
                // The success list is filled whenever nothing is rolled back, including a partial
                // failure with rollback off. After a rollback the list stays empty.
                info.setSuccessList(result.getSuccessPkIds());
            }
        }
        return info;
    }
}
