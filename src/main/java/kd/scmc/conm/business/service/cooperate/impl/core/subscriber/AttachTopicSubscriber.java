/*
 * Sends attachment-sync requests for contract bills through a router. invoke hands the request and
 * the inherited router to syncFile, which builds an argument map and dispatches it only when the
 * router is a MicroServiceRouter. The map holds the request's entity, event, operator, time, bills
 * and data. It also holds the first bill's primary key and, for entities other than the purchase
 * contract, a target name looked up in the static entity table. The remote result's success and
 * errmsg entries are copied into a CooperateResponse, and bill selection comes from
 * BaseTopicSubscriber.filter.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.router.MicroServiceRouter;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description 供应商附件管理订阅者
 */
public class AttachTopicSubscriber extends BaseTopicSubscriber{

    // 组合数据主实体源数据包路径和协同平台附件实体
    private static final HashMap<String,String> entityMap = new HashMap<>(10);
    static {
        // 采购合同
        entityMap.put("conm_purcontract", "scc_purchase");
        // 采购变更协议
        entityMap.put("conm_xpurcontract", "scc_change");
        // 采购补充协议
        entityMap.put("conm_pursupagrt", "scc_supplement");
        //采购终止协议
        entityMap.put("conm_purendagrt", "scc_termination");
    }

    /**
     * @param name
     */
    public AttachTopicSubscriber(String name, IRouter router) {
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
        return syncFile(request,router);
    }

    /**
     * Any router that is not a MicroServiceRouter, including null, yields a fresh response with
     * nothing set here. Any success value other than the exact string "true", including a missing
     * one, marks the response failed. errmsg is copied whatever the outcome.
     */
    public CooperateResponse syncFile(CooperateRequest request,IRouter router){
        CooperateResponse response = new CooperateResponse();
        if (router instanceof MicroServiceRouter){
            Map<String,Object> result = (Map<String, Object>) router.dispatch(wrapperSyncFileRequestArgs(request));
            String success = (String) result.get("success");
            if (!"true".equals(success)){
                response.setSuccess(Boolean.FALSE);
            }
            response.setMsg((String) result.get("errmsg"));
        }
        return response;
    }


    private HashMap<String,Object> wrapperSyncFileRequestArgs(CooperateRequest request){

        HashMap<String,Object> map = wrapperSyncRequestArgs(request);
        List<DynamicObject> bills = request.getBills();
        if (bills != null && bills.size() > 0){
            // Only the first bill's primary key goes under pkId, while the whole bill list still
            // travels under bills.
            map.put("pkId",bills.get(0).getPkValue());
            String entity = request.getEntity();
            // The purchase contract sends no billentity. Any other entity gets its mapped name, or
            // null when it is not one of the four table keys.
            if (!"conm_purcontract".equalsIgnoreCase(entity)){
                map.put("billentity",entityMap.get(entity));
            }
        }

        return map;
    }

    /**
     * Base argument map: bills are passed as the DynamicObject list itself, and the request's data
     * goes under fileInfo.
     */
    private HashMap<String,Object> wrapperSyncRequestArgs(CooperateRequest request){
        HashMap<String,Object> map = new HashMap<>();
        map.put("entity",request.getEntity());
        map.put("optype",request.getEvent());
        map.put("operator",request.getOperator());
        map.put("time",request.getTime());
        map.put("bills",request.getBills());
        map.put("fileInfo",request.getData());
        return map;
    }
}
