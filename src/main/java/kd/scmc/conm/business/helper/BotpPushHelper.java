/*
 * Pushes source bills to a target entity through the conversion service and repackages the result
 * as a plain map.
 */
package kd.scmc.conm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据下推帮助类
 */
public class BotpPushHelper {

    /**
     * 按转换规则把源单下推为目标单（不保存）
     *
     * @param bills     源单
     * @param srcEntity 源单实体标识
     * @param trgEntity 目标单实体标识
     * @return success：是否全部成功；成功时 targetObjects：生成的目标单；失败时 errorMsg：源单主键与错误信息
     */
    public static Map<String, Object> push(List<DynamicObject> bills, String srcEntity, String trgEntity) {
        // Collects the primary key of each bill in list order; only the keys are passed to the
        // push.
        List<Object> srcPks = bills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        ConvertOperationResult result = ConvertServiceHelper.push(srcEntity, trgEntity, srcPks);
        Map<String, Object> pushResult = new HashMap<>();
        // The map always holds success. It also holds targetObjects when the push succeeded, or
        // errorMsg when it did not.
        pushResult.put("success", result.isSuccess());
        if (result.isSuccess()) {
            pushResult.put("targetObjects", result.getTargetObjects());
        } else {
            pushResult.put("errorMsg", result.getErrors());
        }
        return pushResult;
    }
}
