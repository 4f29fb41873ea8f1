package kd.bos.servicehelper.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertOperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's bill conversion (push): each stored source bill becomes a new,
 * unsaved target bill holding the source's same-named header fields and entry rows, status A, with
 * "srcbillentity" and "srcbillid" pointing back at the source. A source bill that is not stored
 * fails.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(String sourceEntity, String targetEntity, List<Object> sourcePks) {
        ConvertOperationResult result = new ConvertOperationResult();
        for (Object pk : sourcePks) {
            DynamicObject source = DataStore.get(sourceEntity, pk);
            if (source == null) {
                result.getErrors().put(pk, "源单不存在或已删除：" + pk);
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            copyFields(source, target);
            target.set("billstatus", BillStatus.A.name());
            target.set("srcbillentity", sourceEntity);
            target.set("srcbillid", source.getPkValue());
            result.getTargetObjects().add(target);
        }
        return result;
    }

    private static void copyFields(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            if ("id".equals(field.getKey())) {
                continue;
            }
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(field.getKey());
                for (DynamicObject sourceRow : (DynamicObjectCollection) field.getValue()) {
                    copyFields(sourceRow, rows.addNew());
                }
            } else {
                target.set(field.getKey(), field.getValue());
            }
        }
    }
}
