/*
 * Turns an operation on collaborative bills into a push to a fixed target entity, followed by a
 * save of the generated target bills. filter keeps bills that pass the base filter and have
 * iscollaconsult set. invoke pushes them with BotpPushHelper.push and passes the returned
 * targetObjects to save, which saves with rollback. When the push fails, the helper's error map
 * becomes the response detail and message.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext;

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
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.BaseTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 协同采购单据--下推请求订阅者
 */ 
public class CollaPushTopicSubscriber extends BaseTopicSubscriber{

	private Log log = LogFactory.getLog(CollaPushTopicSubscriber.class);
	/**下推目标单实体标识*/
	private String trgEntity;

	public CollaPushTopicSubscriber(String name, String trgEntity){
		this.name = name;
		this.trgEntity = trgEntity;
	}

	@Override
	public List<DynamicObject> filter(List<DynamicObject> bills,String entity,String operate){
		List<DynamicObject> superfilter = super.filter(bills,entity,operate);
		List<DynamicObject> filter = new ArrayList<>();
		// The result is an empty list, not null, when the base filter returns null or nothing.
		if(superfilter != null && superfilter.size() > 0) {
			for (DynamicObject bill : superfilter) {
				if(bill.getBoolean("iscollaconsult")){//判断是否是协同采购
					filter.add(bill);
				}
			}
		}
		return filter;
	}

	/**
	 * 执行下推操作
	 */
	@Override
	public CooperateResponse invoke(CooperateRequest request) {
		CooperateResponse response = new CooperateResponse();
		if(request != null){
			List<DynamicObject> bills = request.getBills();
			// A null or empty bill list is reported as success without pushing. A null request
			// skips all work and returns the fresh response.
			if(bills != null && bills.size() > 0){
				Map<String,Object> pushResult = BotpPushHelper.push(bills,request.getEntity(),trgEntity);
				Boolean success = (Boolean) pushResult.get("success");
				if(success){
					response = save(trgEntity,(List<DynamicObject>) pushResult.get("targetObjects"));//保存目标单据
				}else{
					Map<Object, String> errorMsg = (Map<Object, String>) pushResult.get("errorMsg");
					log.error("下推协同单据失败："+SerializationUtils.toJsonString(errorMsg));
					response.setDetail(errorMsg);
					response.setSuccess(Boolean.FALSE);
					String kdString = ResManager.loadKDString("下推协同单据失败。", "PushTopicSubscriber_0", "scmc-conm-business");
					// With exactly one error entry, its text is appended after a Chinese comma:
					// one entry "no rule" gives the base text plus "，no rule". An entry with empty
					// text still gets the comma with nothing after it. Two or more entries give
					// only the base text.
					if(!errorMsg.isEmpty() && errorMsg.size()==1){
						String detailMsg = "";
						for (String msg : errorMsg.values()) {
							if(StringUtils.isNotEmpty(msg)){
								detailMsg = msg;
								break;
							}
						}
						response.setMsg(kdString + "，" + detailMsg);
					}else{
						response.setMsg(kdString);
					}
				}
			}else {
				response.setSuccess(Boolean.TRUE);
			}
		}
		return response;
	}
	
	private CooperateResponse save(String targetEntity,List<DynamicObject> targetBill){
		CooperateResponse response = new CooperateResponse();
		ReturnResultInfo executeSave = OperateExecuteHelper.executeSave4Rollback(targetEntity,
				targetBill.toArray(new DynamicObject[targetBill.size()]),null,true);
		// Only an explicit failure changes the response. A null result from the helper leaves the
		// response as it was created.
		if(executeSave != null && !executeSave.isSuccess()){
			response.setSuccess(Boolean.FALSE);
			response.setMsg(executeSave.getMessage());
		}
		return response;
	}
}
