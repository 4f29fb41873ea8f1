/*
 * Describes to the change framework which entry grids of the collaboratively created purchase
 * contract can be changed, and reacts after the source bill changes. getXBillEntryAndOp maps each
 * of four entries to its toolbar, add, delete and modify buttons, change-type field and source-id
 * field. The main entry can also get a rowcancel flag from the contract settings.
 * afterSrcBillChange gives non-negotiated collaborative purchase contracts confirm status E and
 * saves them at once.
 */
package kd.scmc.conm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.scmc.conm.business.helper.XContractHelper;

/**
 * 协同创建的采购合同
 */
public class XPurContractChangeService extends XBillChangeService{
	@Override
	public Map<String, Map<String,String>> getXBillEntryAndOp() {
		Map<String,Map<String,String>> result=new HashMap<>();
		Map<String,String> value=new HashMap<>();
		value.put("entity","billentry");
		value.put("entry_toolbar","tbmainentry");
		value.put("btn_add","addrow");
		value.put("btn_delete","deleterow");
		value.put("btn_modify","modifyrow");
		value.put("changetype","billentrychangetype");
		value.put("srcid","billentrysrcid");
		result.put(value.get("entity"),value);
		Boolean rowCancel = XContractHelper.isRowCancel("conm_xpurcontract");
		// A null or false flag leaves rowcancel absent, and only true adds rowcancel=false. The
		// map was already put into result, but since the same object is held there, this late put
		// still reaches the caller.
		if(rowCancel!=null&&rowCancel){
			value.put("rowcancel","false");
		}

		Map<String,String> payvalue=new HashMap<>();
		payvalue.put("entity","payentry");
		payvalue.put("entry_toolbar","tbpayentry");
		payvalue.put("btn_add","addrow_pay");
		payvalue.put("btn_delete","deleterow_pay");
		payvalue.put("btn_modify","modifyrow_pay");
		payvalue.put("changetype","payentrychangetype");
		payvalue.put("srcid","payentrysrcid");
		result.put(payvalue.get("entity"),payvalue);

		Map<String,String> termvalue=new HashMap<>();
		termvalue.put("entity","termentry");
		termvalue.put("entry_toolbar","tbtermentry");
		termvalue.put("btn_add","addrow_term");
		termvalue.put("btn_delete","deleterow_term");
		termvalue.put("btn_modify","modifyrow_term");
		termvalue.put("changetype","termentrychangetype");
		termvalue.put("srcid","termentrysrcid");
		result.put(termvalue.get("entity"),termvalue);

		Map<String,String> suitvalue=new HashMap<>();
		suitvalue.put("entity","suitentry");
		suitvalue.put("entry_toolbar","tbsuitentry");
		suitvalue.put("btn_add","addrow_suit");
		suitvalue.put("btn_delete","deleterow_suit");
		suitvalue.put("btn_modify","modifyrow_suit");
		suitvalue.put("changetype","suitentrychangetype");
		suitvalue.put("srcid","suitentrysrcid");
		result.put(suitvalue.get("entity"),suitvalue);
		return result;
	}

	@Override
	public void beforeXBillSubmit(DynamicObject xBill) {
		System.out.println();
	}

	@Override
	public void beforeXBillAudit(DynamicObject xBill) {
		System.out.println();
	}

	@Override
	public void beforeXBillBizValid(DynamicObject xBill) {
		System.out.println();
	}

	@Override
	public void afterSrcBillChange(DynamicObject xBill) {
		// 非协商的协同采购合同，变更后更新确认状态
		if("conm_xpurcontract".equals(xBill.getDataEntityType().getName())){
			Boolean iscollaconsult = (Boolean) xBill.get("iscollaconsult");
			// Boolean.FALSE.equals is false for null, so a bill with no value in iscollaconsult is
			// left alone; only an explicit false resets the confirm status.
			if(Boolean.FALSE.equals(iscollaconsult)){
				xBill.set("confirmstatus", "E");
				// Persists just this bill right away, inside the callback, rather than leaving the
				// new status for a later save.
				SaveServiceHelper.update(new DynamicObject[]{xBill});
			}
		}
	}
}
