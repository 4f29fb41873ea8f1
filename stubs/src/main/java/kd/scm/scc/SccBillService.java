package kd.scm.scc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the supplier collaboration cloud's bill service (scm/scc/ISCCBillService), reached
 * through DispatchServiceHelper. It knows a contract bill by the collaboration bill pushed from it
 * (scc_purchase, scc_change, scc_supplement, scc_termination with "srcbillid"); it records on that
 * bill each status change ("conmoptype", "conmoperator", "conmoptime") and each attachment change
 * (entry "attachmententry": "uid", "name", "url"). Bills it does not know come back as failures.
 */
public class SccBillService {

    private static final Map<String, String> COLLA_ENTITIES = Map.of(
            "conm_purcontract", "scc_purchase",
            "conm_xpurcontract", "scc_change",
            "conm_pursupagrt", "scc_supplement",
            "conm_purendagrt", "scc_termination");

    public Map<String, Object> updateContractStatus(Map<String, Object> param) {
        String collaEntity = COLLA_ENTITIES.get((String) param.get("entity"));
        List<?> billIds = (List<?>) param.get("bills");
        Map<Object, String> errdata = new LinkedHashMap<>();
        for (Object billId : billIds) {
            DynamicObject collaBill = collaEntity == null ? null : find(collaEntity, billId);
            if (collaBill == null) {
                errdata.put(billId, "协同平台不存在该单据：" + billId);
                continue;
            }
            collaBill.set("conmoptype", param.get("optype"));
            collaBill.set("conmoperator", param.get("operator"));
            collaBill.set("conmoptime", param.get("time"));
            SaveServiceHelper.save(new DynamicObject[]{collaBill});
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", errdata.isEmpty() ? "all" : errdata.size() == billIds.size() ? "none" : "part");
        result.put("errmsg", errdata.isEmpty() ? null : String.join("；", errdata.values()));
        result.put("errdata", errdata);
        return result;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> changeOrderBillAttachment(Map<String, Object> param) {
        String collaEntity = param.containsKey("billentity") ? (String) param.get("billentity")
                : COLLA_ENTITIES.get((String) param.get("entity"));
        Object pkId = param.get("pkId");
        DynamicObject collaBill = collaEntity == null || pkId == null ? null : find(collaEntity, pkId);
        Map<String, Object> result = new HashMap<>();
        if (collaBill == null) {
            result.put("success", "false");
            result.put("errmsg", "协同平台不存在该单据：" + pkId);
            return result;
        }
        Map<String, Object> fileInfo = (Map<String, Object>) param.get("fileInfo");
        DynamicObjectCollection files = collaBill.getDynamicObjectCollection("attachmententry");
        if ("attach-add".equals(param.get("optype"))) {
            DynamicObject file = files.addNew();
            file.set("uid", fileInfo.get("uid"));
            file.set("name", fileInfo.get("name"));
            file.set("url", fileInfo.get("url"));
        } else {
            files.removeIf(file -> String.valueOf(fileInfo.get("uid")).equals(file.getString("uid")));
        }
        SaveServiceHelper.save(new DynamicObject[]{collaBill});
        result.put("success", "true");
        return result;
    }

    private static DynamicObject find(String collaEntity, Object srcBillId) {
        return BusinessDataServiceHelper.loadSingle(collaEntity, null,
                new QFilter[]{new QFilter("srcbillid", "=", srcBillId)});
    }
}
