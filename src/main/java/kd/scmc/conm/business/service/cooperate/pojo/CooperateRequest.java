/*
 * Carries the bills and the event context of one collaboration sync. The fields are set once in
 * the constructor and are only read afterwards.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协同请求：单据、业务实体、触发事件、操作人、操作时间、扩展数据
 */
public class CooperateRequest {

    private final List<DynamicObject> bills;

    private final String entity;

    private final String event;

    private final Long operator;

    private final Date time;

    private final Map<String, Object> data;

    public CooperateRequest(List<DynamicObject> bills, String entity, String event, Long operator, Date time,
            Map<String, Object> data) {
        // Stores the references exactly as passed, so later changes to the list or the map show
        // through the getters.
        this.bills = bills;
        this.entity = entity;
        this.event = event;
        this.operator = operator;
        this.time = time;
        this.data = data;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public String getEntity() {
        return entity;
    }

    public String getEvent() {
        return event;
    }

    public Long getOperator() {
        return operator;
    }

    public Date getTime() {
        return time;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
