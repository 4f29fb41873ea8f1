/*
 * Relays audit and cancellation of bills back to their source contracts through the router. filter
 * keeps bills whose source bill isNeedSync approves. invoke groups the kept bills by source entity
 * and sends one dispatch map per group. The map is built by getDispatchData from the request's
 * event, operator and time. The first group that does not report status "all" ends the call with a
 * failure response.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.router.MicroServiceRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.OperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * @Description
 * 协同采购单据--操作请求订阅者
 */ 
public class ReviewApplyOperateTopicSubscriber extends OperateTopicSubscriber{

	private Log log = LogFactory.getLog(ReviewApplyOperateTopicSubscriber.class);

	public ReviewApplyOperateTopicSubscriber(String name, IRouter router) {
		super(name,router);
	}

	@Override
	public List<DynamicObject> filter(List<DynamicObject> bills,String entity,String operate){
		List<DynamicObject> list = new ArrayList<>();
		// Each bill costs a cached load of its source bill plus a parameter lookup inside
		// isNeedSync.
		for (DynamicObject bill : bills) {
			String srcBillEntity = bill.getString("srcbillentity");
			Long srcBillId = bill.getLong("srcbillid");
			if(isNeedSync(srcBillEntity,srcBillId)){
				list.add(bill);
			}
		}
		return list;
	}

	@Override
	public CooperateResponse invoke(CooperateRequest request) {
		CooperateResponse response = new CooperateResponse();
		String event = request.getEvent();
		List<DynamicObject> bills = request.getBills();
		if(bills != null && bills.size() > 0){
			// Source ids are grouped per source entity. For example, bills from conm_purcontract
			// ids 1 and 2 and from conm_pursupagrt id 5 give {conm_purcontract:[1,2],
			// conm_pursupagrt:[5]}.
			HashMap<String,List<Long>> srcEntityMap = new HashMap<>();
			for (DynamicObject bill : bills) {
				String srcBillEntity = bill.getString("srcbillentity");
				List<Long> objectList = srcEntityMap.get(srcBillEntity);
				if(objectList == null){
					objectList = new ArrayList<>();
				}
				Long srcBillId = bill.getLong("srcbillid");
				// A bill with no source id adds nothing to the id list, but its entity still gets
				// an entry.
				if(srcBillId != null){
					objectList.add(srcBillId);
				}
				srcEntityMap.put(srcBillEntity,objectList);
			}
			for(Map.Entry<String, List<Long>> entry : srcEntityMap.entrySet()){
				String srcEntity = entry.getKey();
				List<Long> srcBillIds = entry.getValue();
				// Only a MicroServiceRouter triggers dispatch. With any other router, or none, the
				// response is returned unchanged.
				if(router != null && router instanceof MicroServiceRouter) {
					// Reloading by id means only source bills that still exist are sent.
					DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntity,"id",new QFilter[]{new QFilter("id","in",srcBillIds)});
					HashMap<String, Object> map = getDispatchData(request,event,srcBills,srcEntity);
					// A null map means the event is neither audit, invalid nor bizcancel, so that
					// group is skipped.
					if(map != null){
						Map<String, Object> result = (Map<String, Object>) router.dispatch(map);
						String status = (String) result.get("status");
						// Returning here leaves later groups undispatched. HashMap order decides
						// which groups ran before the failure.
						if(!"all".equals(status)){
							response.setSuccess(Boolean.FALSE);
							response.setMsg((String) result.get("errmsg"));
							response.setDetail((Map<Object, String>) result.get("errdata"));
							return response;
						}
					}
				}
			}
		}
		return response;
	}

	private HashMap<String,Object> getDispatchData(CooperateRequest request,String event,DynamicObject[] srcBills,String srcEntity) {
		HashMap<String, Object> map = new HashMap<>();
		// audit maps to review_passed, while invalid and bizcancel both map to review_reject.
		if("audit".equals(event)){//审核
			map.put("optype","review_passed");
		}else if("invalid".equals(event) || "bizcancel".equals(event)){//作废
			map.put("optype","review_reject");
		}else{
			return null;
		}
		map.put("entity",srcEntity);
		map.put("operator",request.getOperator());
		map.put("time",request.getTime());
		List<Long> billIds = Arrays.stream(srcBills).map(con -> con.getLong("id")).collect(Collectors.toList());
		map.put("bills",billIds);
		return map;
	}

	/**
	 * 获取系统参数
	 * @param orgId
	 * @param key
	 * @return
	 */
	private Object getSysParameter(Long orgId, String key) {
		// Returns null when the cache yields no map or the key is absent.
		Object value = null;
		AppParam appParam = new AppParam();
		appParam.setViewType("15");
		appParam.setAppId("2AN7+R08B0/5");//sysId:2AN7+R08B0/5
		appParam.setOrgId(orgId);
		Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		if (systemMap != null)
			value = systemMap.get(key);
		return value;
	}

	/**
	 * 校验此订单是否需要同步供应协同云平台
	 * 1.订单供应商为协同供应商
	 * 2.系统参数配置了需要同步采购订单到供应协同云平台
	 * @param entity
	 * @param id
	 * @return
	 */
	private boolean isNeedSync(String entity,Long id){
		boolean needSync = false;
		// All three tests must hold: the source bill exists, its entity is one of the three
		// contract types, and its supplier is flagged issuppcolla. Only then is the org's sccsrm
		// parameter read.
		DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(id,entity);
		if(srcBill != null && ("conm_purcontract".equals(entity) || "conm_purendagrt".equals(entity) || "conm_pursupagrt".equals(entity))
				&& srcBill.getBoolean("supplier.issuppcolla")){
			Object sccSrm = getSysParameter(srcBill.getLong("org.id"), "sccsrm");
			// A missing parameter counts as no sync.
			if(sccSrm != null && (Boolean) sccSrm){
				needSync = true;
			}
		}
		return needSync;
	}
}
