/*
 * Keeps the bills from the inherited operation subscriber's filter that are not flagged
 * iscollaconsult, the complement of the collaborative subscriber. invoke only delegates to the
 * parent.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.OperateTopicSubscriber;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateRequest;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 非协同采购单据--操作请求订阅者
 */ 
public class UnAuditOperateTopicSubscriber extends OperateTopicSubscriber{
	public UnAuditOperateTopicSubscriber(String name, IRouter router) {
		super(name,router);
	}

	@Override
	public List<DynamicObject> filter(List<DynamicObject> bills,String entity,String operate){
		// The parent filter runs first. Bills pass only if iscollaconsult is false, and a null or
		// empty parent result gives an empty list.
		List<DynamicObject> superfilter = super.filter(bills,entity,operate);
		List<DynamicObject> filter = new ArrayList<>();
		if(superfilter != null && superfilter.size() > 0) {
			for (DynamicObject bill : superfilter) {
				if(!bill.getBoolean("iscollaconsult")){//非协同采购
					filter.add(bill);
				}
			}
		}
		return filter;
	}

	@Override
	public CooperateResponse invoke(CooperateRequest request) {
		return super.invoke(request);
	}
}
