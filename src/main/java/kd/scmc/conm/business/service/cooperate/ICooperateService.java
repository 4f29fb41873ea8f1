package kd.scmc.conm.business.service.cooperate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

public interface ICooperateService {
    /**
     *
     * @param bills 所有的订单相关单据
     * @param entity 触发标题
     * @param event 触发事件
     * @param operator 操作人
     * @param opTime 操作时间
     * @param data 扩展数据
     */
    default CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime, Map<String, Object> data) {
        return null;
    }
}
