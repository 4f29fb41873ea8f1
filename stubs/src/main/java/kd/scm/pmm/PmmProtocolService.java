package kd.scm.pmm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the mall cloud's protocol service (scm/pmm/IPmmProtocolService), reached through
 * DispatchServiceHelper. A mall protocol is a stored "pmm_protocol" record whose "contractid" is
 * the contract made from it; the contract's status change is recorded on it ("contractstatus",
 * "operator", "optime"). Contracts without a protocol come back as failures.
 */
public class PmmProtocolService {

    public Map<String, Object> updateProtocolStatus(Map<String, Object> param) {
        List<?> contractIds = (List<?>) param.get("bills");
        Map<Object, String> errdata = new LinkedHashMap<>();
        for (Object contractId : contractIds) {
            DynamicObject protocol = BusinessDataServiceHelper.loadSingle("pmm_protocol", null,
                    new QFilter[]{new QFilter("contractid", "=", contractId)});
            if (protocol == null) {
                errdata.put(contractId, "合同没有对应的商城协议：" + contractId);
                continue;
            }
            protocol.set("contractstatus", param.get("optype"));
            protocol.set("operator", param.get("operator"));
            protocol.set("optime", param.get("time"));
            SaveServiceHelper.save(new DynamicObject[]{protocol});
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", errdata.isEmpty() ? "all" : "part");
        result.put("errmsg", errdata.isEmpty() ? null : String.join("；", errdata.values()));
        result.put("errdata", errdata);
        return result;
    }
}
