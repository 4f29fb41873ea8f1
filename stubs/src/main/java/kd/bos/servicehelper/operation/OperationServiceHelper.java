package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Stand-in for the host platform's bill operations: "save" stores the given objects (a new bill is
 * saved as A), "submit" moves stored bills from A to B and "audit" from B to C with auditor and
 * audit date. A bill that is missing or in the wrong status fails with a message; the others pass.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataOrPks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : dataOrPks) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : DataStore.get(entityNumber, item);
            Object pk = item instanceof DynamicObject ? bill.getPkValue() : item;
            if (bill == null) {
                result.getAllErrorInfo().add(new OperateErrorInfo(pk, "单据不存在：" + pk));
                continue;
            }
            String status = bill.getString("billstatus");
            switch (operationKey) {
                case "save":
                    if (status == null) {
                        bill.set("billstatus", BillStatus.A.name());
                    }
                    break;
                case "submit":
                    if (!BillStatus.A.name().equals(status)) {
                        result.getAllErrorInfo().add(new OperateErrorInfo(pk, "单据不是暂存状态，不能提交：" + pk));
                        continue;
                    }
                    bill.set("billstatus", BillStatus.B.name());
                    break;
                case "audit":
                    if (!BillStatus.B.name().equals(status)) {
                        result.getAllErrorInfo().add(new OperateErrorInfo(pk, "单据不是已提交状态，不能审核：" + pk));
                        continue;
                    }
                    bill.set("billstatus", BillStatus.C.name());
                    bill.set("auditor", UserServiceHelper.getCurrentUserId());
                    bill.set("auditdate", new Date());
                    break;
                default:
                    throw new IllegalArgumentException("unknown operation: " + operationKey);
            }
            DataStore.save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }
}
