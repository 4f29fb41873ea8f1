/*
 * Offers static entry points for cooperative sync, filling in defaults and handing each call to a
 * newly created default service. Overloads without operator or time use the current request user
 * and the current time, and those without data pass null.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.service.cooperate.ICooperateService;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

public class CooperateServiceExecutor {

    private static Log log = LogFactory.getLog(CooperateServiceExecutor.class);



    /**
     *
     * @param bills 所有的订单相关单据
     * @param entity 触发标题
     * @param event 触发事件
     */
    public static CooperateResponse sync(List<DynamicObject> bills, String entity, String event) {
        // RequestContext.get() must hold a current request, since the operator id comes from it.
        return sync(bills, entity, event, RequestContext.get().getCurrUserId(), new Date(), null);
    }

    /**
     *
     * @param bills 所有的订单相关单据
     * @param entity 触发标题
     * @param event 触发事件
     * @param operator 操作人
     * @param opTime 操作时间
     */
    public static CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime) {
        return sync(bills, entity, event, operator, opTime, null);
    }
    /**
     * This overload keeps the extension data but still takes the user and time from the current
     * request.
     */
    public static CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Map<String, Object> data) {
        ICooperateService service = getService();
        return service.sync(bills, entity, event, RequestContext.get().getCurrUserId(), new Date(), data);
    }
    public static CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime, Map<String, Object> data) {
        ICooperateService service = getService();
        return service.sync(bills, entity, event, operator, opTime, data);
    }
    /**
     * A new instance per call, so no service state survives between syncs.
     */
    private static ICooperateService getService() {
        return new DefaultCooperateServiceImpl();
    }
}
