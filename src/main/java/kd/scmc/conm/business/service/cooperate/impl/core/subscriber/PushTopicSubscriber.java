/*
 * Pushes source bills to a target entity, then saves, submits and audits the generated bills,
 * without using a router. filter narrows the base selection further by dropping bills flagged
 * iscollaconsult. invoke runs BotpPushHelper.push from the request's entity to trgEntity and, on
 * success, passes the target objects to audit. In audit, each stage runs only on the primary keys
 * that the previous stage reported as successful. When a stage fails and returns a result, that
 * result's message becomes the response message.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.BotpPushHelper;
import kd.scmc.conm.business.helper.OperateExecuteHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description 通用下推订阅者
 */
public class PushTopicSubscriber extends BaseTopicSubscriber{

    private Log log = LogFactory.getLog(PushTopicSubscriber.class);

    // 目标源数据包路径
    private String trgEntity;

    /**
     * @param name
     */
    public PushTopicSubscriber(String name, String trgEntity) {
        this.name = name;
        this.trgEntity = trgEntity;
    }

    /**
     * 对待处理数据进行广播,过滤满足主题作用对象中符合条件要求的数据对象
     *
     * @param bills
     * @param entity
     * @param operate
     * @return
     */
    @Override
    public List<DynamicObject> filter(List<DynamicObject> bills, String entity, String operate) {

        // The base supplier and organisation checks run first, then any bill whose iscollaconsult
        // flag is set is dropped. The returned list is never null.
        List<DynamicObject> superfilter = super.filter(bills, entity, operate);
        List<DynamicObject> filter = new ArrayList<>();
        if (superfilter != null && superfilter.size() > 0){
            for(DynamicObject bill: superfilter){
                if (!bill.getBoolean("iscollaconsult")){
                    filter.add(bill);
                }
            }
        }
        return filter;
    }

    /**
     * 订阅主题消息处理
     *
     * @param request 请求参数对象
     * @return
     */
    @Override
    public CooperateResponse invoke(CooperateRequest request) {

        CooperateResponse response = new CooperateResponse();
        // A null request returns a fresh response with nothing set. A null or empty bill list is
        // reported as success without any push.
        if (request != null){
            List<DynamicObject> bills = request.getBills();
            if (bills != null && bills.size() > 0){
                Map<String,Object> pushResult = BotpPushHelper.push(bills,request.getEntity(),trgEntity);

                Boolean success = (Boolean) pushResult.get("success");

                // success is unboxed directly, so the push result must contain that entry.
                if (success) {
                   // 执行保存、提交、审核
                   response =  audit(trgEntity,(List<DynamicObject>) pushResult.get("targetObjects"));
                } else {
                    Map<Object, String> errorMsg = (Map<Object, String>) pushResult.get("errorMsg");
                    log.error("下推协同单据失败："+ SerializationUtils.toJsonString(errorMsg));
                    response.setDetail(errorMsg);
                    response.setSuccess(Boolean.FALSE);
                    String msg = ResManager.loadKDString("下推协同单据失败。", "PushTopicSubscriber_0",
                            "scmc-conm-business");
                    // When there is exactly one error entry, its message is appended to the
                    // localized text after a full-width comma. If that message is empty, the text
                    // simply ends with the comma. With several entries, only the localized text is
                    // used.
                    if (!errorMsg.isEmpty() && errorMsg.size() == 1) {
                        String detailMsg = "";
                        for (String str : errorMsg.values()) {
                            if (StringUtils.isNotEmpty(str)) {
                                detailMsg = str;
                                break;
                            }
                        }
                        response.setMsg(msg+"，"+detailMsg);
                        return response;
                    }
                    response.setMsg(msg);
                }
            } else {
                response.setSuccess(Boolean.TRUE);
            }
        }

        return response;
    }

    /**
     * 保存、提交、审核
     * @param targetEntity
     * @param targetBill
     * @return
     */
    private CooperateResponse audit(String targetEntity,List<DynamicObject> targetBill){

        // Save, submit and audit each use their rollback variant with Boolean.TRUE as the last
        // argument. When all three succeed, the response keeps its defaults.
        CooperateResponse response = new CooperateResponse();
        // 保存
        ReturnResultInfo executeSave =
                OperateExecuteHelper.executeSave4Rollback(targetEntity, targetBill.toArray(new DynamicObject[targetBill.size()]),
                        null, Boolean.TRUE);

        // Submit receives only the keys that save reported as successful. For example, if three
        // targets are saved and two succeed, two ids go on to submit.
        if (executeSave != null && executeSave.isSuccess() && executeSave.getSuccessList() != null) {
            List<Object> saveSuccessPkIds = executeSave.getSuccessList();
            // 提交
            ReturnResultInfo executeSubmit = OperateExecuteHelper.executeSubmit4Rollback(targetEntity, saveSuccessPkIds.toArray(),
                    null, Boolean.TRUE);

            if (executeSubmit != null && executeSubmit.isSuccess() && executeSubmit.getSuccessList() != null) {
                List<Object> submitSuccessPkIds = executeSubmit.getSuccessList();
                // 审核
                ReturnResultInfo executeAudit = OperateExecuteHelper.executeAudit4Rollback(targetEntity, submitSuccessPkIds.toArray(),
                        null, Boolean.TRUE);
                // Audit counts as failed on a null result, an unsuccessful flag or a null success
                // list. Its message is copied only when a result exists.
                if (executeAudit == null || !executeAudit.isSuccess() || executeAudit.getSuccessList() == null) {
                    response.setSuccess(Boolean.FALSE);
                    if (executeAudit != null)
                        response.setMsg(executeAudit.getMessage());

                }
            } else {
                if (executeSubmit != null) {

                    response.setSuccess(Boolean.FALSE);
                    response.setMsg(executeSubmit.getMessage());
                }
            }
        } else {
           if (executeSave != null) {

                response.setSuccess(Boolean.FALSE);
                response.setMsg(executeSave.getMessage());
            }
        }
        return response;
    }
}
