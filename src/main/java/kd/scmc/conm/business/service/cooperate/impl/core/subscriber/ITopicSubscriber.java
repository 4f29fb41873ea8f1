/*
 * Contract for topic subscribers: filter chooses which bills a subscriber handles, and invoke
 * processes a request built from them.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description 订阅者接口
 */
public interface ITopicSubscriber {

    /**
     * 对待处理数据进行广播,过滤满足主题作用对象中符合条件要求的数据对象
     * @param bills
     * @param entity
     * @return
     */
    default List<DynamicObject> filter(List<DynamicObject> bills, String entity, String operate){
        // By default every bill is kept, and the same list instance is returned unchanged.
        return bills;
    }

    /**
     * 订阅主题消息处理
     *
     * @param request 请求参数对象
     * @return
     */
    CooperateResponse invoke(CooperateRequest request);
}
