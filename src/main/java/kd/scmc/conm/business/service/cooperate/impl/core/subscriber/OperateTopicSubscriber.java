/*
 * Dispatches bill operations to a remote service through a MicroServiceRouter. invoke builds a map
 * of the request's entity, event, operator, time and bill ids, sends it through the router, and
 * copies the result into a CooperateResponse. Bills are selected by the inherited
 * supplier-collaboration filter.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.router.MicroServiceRouter;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description 供应商物料管理订阅者
 */
public class OperateTopicSubscriber extends BaseTopicSubscriber{

    /**
     * @param name
     */
    public OperateTopicSubscriber(String name, IRouter router) {
        this.name = name;
        this.router = router;
    }

    /**
     * 主题消息处理
     *
     * @param request 请求参数对象
     * @return
     */
    @Override
    public CooperateResponse invoke(CooperateRequest request) {

        CooperateResponse response = new CooperateResponse();
        // A null router, or a router of another type, returns a response with nothing set here.
        // Only a status equal to the string "all" counts as success. errmsg and the errdata map
        // are copied whatever the status.
        if (router != null && router instanceof MicroServiceRouter) {
            Map<String,Object> result = (Map<String, Object>) router.dispatch(wrapperSyncRequestArgs(request));
            String status = (String) result.get("status");
            if (!"all".equals(status)){
                response.setSuccess(Boolean.FALSE);
            }
            response.setMsg((String) result.get("errmsg"));
            response.setDetail((Map<Object, String>) result.get("errdata"));
        }
        return response;
    }

    private HashMap<String,Object> wrapperSyncRequestArgs(CooperateRequest request){
        HashMap<String,Object> map = new HashMap<>();
        map.put("entity",request.getEntity());
        map.put("optype",request.getEvent());
        map.put("operator",request.getOperator());
        map.put("time",request.getTime());
        List<DynamicObject> bills = request.getBills();
        // Only each bill's id field is sent, not the objects. The bill list is streamed without a
        // null check, so it must be non-null.
        List<Long> billIds = bills.stream().map(con->con.getLong("id")).collect(Collectors.toList());
        map.put("bills",billIds);
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
