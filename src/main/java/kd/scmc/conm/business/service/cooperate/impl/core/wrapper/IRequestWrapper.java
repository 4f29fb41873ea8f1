/*
 * Builds a CooperateRequest from the bills and the event context of a collaboration sync.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.wrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;

/**
 * 协同请求构建器
 */
public interface IRequestWrapper {

    /**
     * A single abstract method, so a lambda or a constructor reference can implement it.
     */
    CooperateRequest wrapperRequest(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime,
            Map<String, Object> data);
}
