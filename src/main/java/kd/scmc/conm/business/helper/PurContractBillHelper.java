/*
 * Fills default values on purchase contract bills before they are used. The public entry point
 * first lets the base class complete the list, then, for each bill that has an org, sets the
 * operator and operator group, the department, supplier-derived party and invoice fields, the
 * settlement and confirmation fields, and per-entry orgs and delivery dates. Last, it prepares the
 * pay plan rows and calls AmountPlanHelper. The helper reads its field names from a CommonContext
 * filled by the mapping here. The department step reads the operator, so the operator step must
 * run first.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.OperatorGrpTypeEnum;
import kd.scmc.conm.utils.CommonUtils;

public class PurContractBillHelper extends BillTplHelper {

    /**
     * 付款相关信息映射
     */
    public static Map<String, String> getPlanCommonFieldMapping() {
        // Keys are the names AmountPlanHelper looks up; values are this bill's field names or
        // fixed settings. For example, "amount" maps to the pay entry field "payamount". A new map
        // is built on each call, so a caller may change it freely.
        Map<String, String> propertyMapping = new HashMap<>();
        propertyMapping.put("appid", "04FF=O0EMI=4");
        propertyMapping.put("viewtype", "02");
        propertyMapping.put("plantype", "purconm");
        propertyMapping.put("totalallamount", "totalallamount");
        propertyMapping.put("settlecurrency", "settlecurrency");
        propertyMapping.put("ispayrate", "ispayrate");
        propertyMapping.put("biztime", "biztime");
        propertyMapping.put("entrynum", "payentry");
        propertyMapping.put("amount", "payamount");
        propertyMapping.put("changetype", "payentrychangetype");
        propertyMapping.put("rate", "payrate");
        propertyMapping.put("itemname", "payname");
        propertyMapping.put("isprepay", "isprepay");
        propertyMapping.put("amountdate", "paydate");//添加付款日期
        return propertyMapping;
    }

    /**
     * Returns a new list holding only the non-null bills that have an org. Every other bill is
     * dropped from the result rather than passed through unchanged.
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        bills = BillTplHelper.completeBillInfo(bills);
        // Runs on the bills the base class has filled and kept. A null or empty list is returned
        // as it is.
        if (CommonUtils.isNull(bills))
            return bills;

        List<DynamicObject> result = new ArrayList<>(10);
        // This map is shared by every bill and entry in one call. It is keyed by org id plus field
        // name, so each org lookup runs once per org and field. For example, two bills with org
        // 100 call the org helper for "100entryreqorg" only once.
        Map<String, Object> cacheMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");

            if (org == null)
                continue;

            // The operator and group are set before the department, because setDefaultDept derives
            // the department from the operator's user.
            setDefaultOperatorGroup(bill);
            setDefaultDept(bill);
            setSupplierInfo(bill);
            setDefaultFinanceInfo(bill);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                setDefaultEntryOrg(bill, entry, cacheMap);
            }
            //付款计划
            setPayEntrys(bill);
            result.add(bill);
        }
        return result;
    }

    /**
     * Marks every pay entry with change type UPDATE and fills empty prepay flag, time unit, pay
     * date and prepay time point. Only after that does it run the amount plan calculation, so the
     * calculation sees the filled defaults.
     */
    private static void setPayEntrys(DynamicObject bill){
        //付款计划
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");
        DynamicObject type = bill.getDynamicObject("type");
        // Stays empty when the bill has no type, so no time point is copied into the entries.
        String pretimepoint ="";
        if(type!=null){
             pretimepoint = type.getString("pretimepoint");
        }
        for (DynamicObject entry : payEntrys){
            //行变更类型
            entry.set("payentrychangetype",ChangeTypeEnum.UPDATE.getValue());
            // The flag is read before the FALSE default is written. Because of this, an entry
            // whose flag was null still takes the else branch below.
            Object isPrepay  = entry.get("isprepay");
            if (isPrepay==null)
                entry.set("isprepay",Boolean.FALSE);
            if (CommonUtils.isNull(entry.getString("timeunit")))
                entry.set("timeunit", "A");
            // An empty pay date takes the bill's biztime, which may itself be null.
            if (CommonUtils.isNull(entry.getDate("paydate")))
                entry.set("paydate", bill.getDate("biztime"));

            // Only an explicit false clears the time point. For true or an originally null flag,
            // the type's time point is copied only when the entry has none of its own.
            if(isPrepay!=null && !(boolean)isPrepay){
                entry.set("pretimepoint","");
            }else{ //是否预付款字段为null也要走以下操作
                String entryPre = entry.getString("pretimepoint");
                if (StringUtils.isEmpty(entryPre) && !StringUtils.isEmpty(pretimepoint)){
                    entry.set("pretimepoint",pretimepoint);
                }
            }
        }

        //设置付款计划金额
        AmountPlanHelper.calAmountPlanForDynamicObject(getPayPlanCommonText("conm_purcontract"), bill);
    }
    /**
     * Does nothing when the current user id is 0. If the operator is empty and an org exists, it
     * asks for the default operator and group of that org and user, using the purchase group type.
     * If only the group is empty, it loads the group from the operator's operatorgrpid. If both
     * are set, nothing changes.
     */
    private static void setDefaultOperatorGroup(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        long userId = UserServiceHelper.getCurrentUserId();

        if (0L == userId) {
            return;
        }

        if (operator == null && org != null) {
            Map<String, DynamicObject> operatorAndGroup = kd.mpscmm.msbd.business.helper.OperatorGroupHelper.getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId, OperatorGrpTypeEnum.PURCHASEGRP.getValue());
            // An empty result leaves both operator and group untouched. A group already on the
            // bill is kept even when a new operator is set.
            if (!operatorAndGroup.isEmpty()) {
                bill.set("operator", operatorAndGroup.get("operator"));
                if (operatorGroup == null) {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        } else if (operator != null && operatorGroup == null) {
            operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
            bill.set("operatorgroup", operatorGroup);
        }
    }

    private static void setDefaultDept(DynamicObject bill) {
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        // The department is filled only when it is empty and the operator has a user. Whatever the
        // org helper returns, null included, is written to the bill.
        if (dept == null && operator != null) {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
                dept = OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }


    public static CommonContext getPayPlanCommonText(String entityId){
        // Works on the context returned by CommonContext.get(). Setting the entity id and merging
        // the mapping changes that shared context, and putAll replaces any existing value under
        // the same key.
        CommonContext commonContext = CommonContext.get();
        commonContext.setEntityId(entityId);
        Map<String, String> propertyMapping = commonContext.getProperytMapping();
        propertyMapping.putAll(getPlanCommonFieldMapping());
        return commonContext;
    }

    private static void setDefaultFinanceInfo(DynamicObject bill) {
        // The settlement type comes from the bill's supplier through CurrencyHelper, and is set
        // only when the bill has none.
        if (CommonUtils.isNull(bill.getDynamicObject("settletype"))) {
            DynamicObject supplier = bill.getDynamicObject("supplier");
            DynamicObject settletype = CurrencyHelper.getSettletype(supplier);
            bill.set("settletype", settletype);
        }

        // Defaults the flag to false so the boolean read below has a value.
        if (bill.get("iscollaconsult") == null) {
            bill.set("iscollaconsult", Boolean.FALSE);
        }
        // The confirm status is rewritten on every pass: null when the flag is true, otherwise
        // INACTIVE. For example, with the flag false the status becomes INACTIVE, and the
        // confirmer and confirm date below are cleared.
        if (bill.get("iscollaconsult") != null && bill.getBoolean("iscollaconsult")) {
            bill.set("confirmstatus", null);
        } else {
            bill.set("confirmstatus", BizConfirmStatusEnum.INACTIVE.getValue());
        }

        if (BizConfirmStatusEnum.INACTIVE.getValue().equals(bill.getString("confirmstatus")) || BizConfirmStatusEnum.UNCONFIRM.getValue().equals(bill.getString("confirmstatus"))) {
            bill.set("confirmer", null);
            bill.set("confirmdate", null);
        }
    }

    /**
     * Fills an empty request, settlement and inventory org on the entry from the bill's org, each
     * with its own fixed helper arguments. It also sets an empty delivery date to the bill's
     * biztime.
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null)
            return;

        Long orgId = (Long) org.getPkValue();
        DynamicObject reqOrg = (DynamicObject) entry.get("entryreqorg");
        if (orgId != null && reqOrg == null) {
            // The key joins the org id and field name. For example, org 100 gives
            // "100entryreqorg", so different fields of one org never share a cached value.
            String cacheKey = orgId + "entryreqorg";
            if (isCached(cacheMap, cacheKey)) {
                reqOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                reqOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "", "02", "fromorg");
                // A null lookup result is cached too, so an org with no match is not queried again
                // in this call.
                cacheMap.put(cacheKey, reqOrg);
            }
            entry.set("entryreqorg", reqOrg);
        }
        DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
        if (orgId != null && settleOrg == null) {
            String settleCacheKey = orgId + "entrysettleorg";
            if (isCached(cacheMap, settleCacheKey)) {
                settleOrg = (DynamicObject) cacheMap.get(settleCacheKey);
            } else {
                settleOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "02", "10", "toorg");
                cacheMap.put(settleCacheKey, settleOrg);
            }
            entry.set("entrysettleorg", settleOrg);
        }

        DynamicObject recOrg = (DynamicObject) entry.get("entryinvorg");
        if (orgId != null && recOrg == null) {
            String cacheKey = orgId + "entryinvorg";
            if (isCached(cacheMap, cacheKey)) {
                recOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                recOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "02", "05", "toorg");
                cacheMap.put(cacheKey, recOrg);
            }
            entry.set("entryinvorg", recOrg);
        }
        if (entry.getDate("deliverdate") == null) {
            entry.set("deliverdate", bill.getDate("biztime"));
        }
    }

    /**
     * Without a supplier nothing is filled, including the invoice business type at the end.
     */
    private static void setSupplierInfo(DynamicObject bill) {
        DynamicObject supplier = bill.getDynamicObject("supplier");
        if (supplier == null) {
            return;
        }
        DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier == null) {
            // The provider, invoice and receiving suppliers are each taken from the supplier field
            // named in the call, but only where the bill has none.
            bill.set("providersupplier", SupplierHelper.getSupplierOriginal(supplier, "deliversupplierid"));
        }
        // Read again so that a provider supplier derived just above also supplies the linkman and
        // address.
        providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier != null) {
            if (StringUtils.isEmpty(bill.getString("providerlinkman"))) {
                bill.set("providerlinkman", SupplierHelper.getLinkmanObject(providerSupplier));
            }
            if (StringUtils.isEmpty(bill.getString("provideraddress"))) {
                bill.set("provideraddress", SupplierHelper.getAddress(providerSupplier));
            }
        }
        if (bill.getDynamicObject("invoicesupplier") == null) {
            bill.set("invoicesupplier", SupplierHelper.getSupplierOriginal(supplier, "invoicesupplierid"));
        }
        if (bill.getDynamicObject("receivesupplier") == null) {
            bill.set("receivesupplier", SupplierHelper.getSupplierOriginal(supplier, "receivingsupplierid"));
        }
        //乙方名称信息
        if (bill.getString("party2nd") == null || StringUtils.isEmpty(bill.getString("party2nd"))) {
            String party2nd = supplier.getLocaleString("name").getLocaleValue();
            bill.set("party2nd", party2nd);
            if (bill.getString("contactperson2nd") == null || StringUtils.isEmpty(bill.getString("contactperson2nd"))) {
                String linkman = supplier.getLocaleString("linkman").getLocaleValue();
                bill.set("contactperson2nd", linkman);
            }
            if (bill.getString("phone2nd") == null || StringUtils.isEmpty(bill.getString("phone2nd"))) {
                String bizpartnerPhone = supplier.getString("bizpartner_phone");
                bill.set("phone2nd", bizpartnerPhone);
            }
        }

        DynamicObject contParties = bill.getDynamicObject("contparties");
        // Party one's name, contacts and phone come from contparties in the same way, and only
        // while party1st is empty.
        if (contParties != null && (StringUtils.isEmpty(bill.getString("party1st")) || bill.getString("party1st") == null)) {
            String party1st = contParties.getLocaleString("name").getLocaleValue();
            bill.set("party1st", party1st);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("contactperson1st"))) {
                String contacts = contParties.getString("contacts");
                bill.set("contactperson1st", contacts);
            }
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("phone1st"))) {
                String phone = contParties.getString("phone");
                bill.set("phone1st", phone);
            }
        }

        //账务交易
        DynamicObject invoicebiztype = bill.getDynamicObject("invoicebiztype");
        if (invoicebiztype == null) {
            DynamicObject invoicecategory = supplier.getDynamicObject("invoicecategory");
            // When the supplier has no invoice category, 0 is passed as its id.
            Long invoicecategoryId = 0L;
            if (invoicecategory != null) {
                invoicecategoryId = (Long) invoicecategory.getPkValue();
            }
            invoicebiztype = InvoiceBiztypeHelper.getInvoiceBizType(invoicecategoryId, "conm");
            // The bill's field is left empty when no business type is found.
            if (invoicebiztype != null) {
                bill.set("invoicebiztype", invoicebiztype);
            }
        }

    }


    /**
     * Uses containsKey, so a key cached with a null value counts as present and its lookup is not
     * repeated.
     */
    private static boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }
}
