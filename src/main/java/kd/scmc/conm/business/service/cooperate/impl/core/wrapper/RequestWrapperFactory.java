/*
 * Supplies the request builder for a collaboration entity and event.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.wrapper;

import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;

/**
 * 协同请求构建器工厂：各实体、事件的请求都由单据、实体、事件、操作人、操作时间及扩展数据组成
 */
public class RequestWrapperFactory {

    /**
     * Returns the CooperateRequest constructor for every entity and event; the arguments do not
     * affect the choice.
     */
    public static IRequestWrapper getWrapper(String entity, String event) {
        return CooperateRequest::new;
    }
}
