/*
 * Picks bills whose type number is SCXY when the operation is bizterminate or bizinvalid, then
 * leaves dispatch to the inherited operation subscriber. The parent filter is never called, so
 * these two tests alone decide.
 */
package kd.scmc.conm.business.service.cooperate.impl.core.subscriber.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.impl.core.router.IRouter;
import kd.scmc.conm.business.service.cooperate.impl.core.subscriber.OperateTopicSubscriber;

/**
 * 商城协议（SCXY）业务终止、业务作废时的操作请求订阅者
 */ 
public class MallAgreementOperateTopicSubscriber extends OperateTopicSubscriber{
	public MallAgreementOperateTopicSubscriber(String name, IRouter router) {
		super(name,router);
	}

	@Override
	public List<DynamicObject> filter(List<DynamicObject> bills,String entity,String operate){
		List<DynamicObject> list = new ArrayList<>();
		if(bills != null && bills.size() >0){
			for (DynamicObject bill : bills) {
				String type = bill.getString("type.number");
				// Any other operation yields an empty list whatever the bill type.
				if("SCXY".equals(type)&&("bizterminate".equals(operate) || "bizinvalid".equals(operate))){
					list.add(bill);
				}
			}
		}
		return list;
	}
}
