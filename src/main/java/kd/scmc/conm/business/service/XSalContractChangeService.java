/*
 * Tells the change framework which entry grids of the collaboratively created sales contract can
 * be changed: the main, payment, term and suit entries, each with its toolbar, add, delete and
 * modify buttons, change-type field and source-id field. Unlike the purchase-side service, no
 * rowcancel flag is read and no after-change hook is overridden, so the parent class behaviour
 * applies there.
 */
package kd.scmc.conm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

/**
 * 协同创建的销售合同
 */
public class XSalContractChangeService extends XBillChangeService{
	@Override
	public Map<String, Map<String,String>> getXBillEntryAndOp() {
		// The outer map is keyed by each entry's "entity" value, so a lookup by an entry key such
		// as "termentry" returns the map describing that entry's toolbar and fields.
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

		// Buttons on the non-main entries carry the entry suffix (addrow_pay, deleterow_pay) so
		// they stay distinct from the main entry's addrow and deleterow.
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
}
