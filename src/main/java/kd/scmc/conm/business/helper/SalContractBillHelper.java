/*
 * Fills in default values on sales contract bills after the base completion in BillTplHelper.
 * completeBillInfo drives the work for each bill in this order: operator and operator group, then
 * the department from that operator, then customer-derived parties and contacts, then settlement
 * type, then per-entry organizations, delivery date and product line, and finally the pay entries
 * and their amount plan. The order matters: the department reads the operator set just before it,
 * and the pay entries take their settlement organization from the first billentry row filled in
 * the loop before them. Organization lookups are cached for the call in one map shared by all
 * bills and entries.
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
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.OperatorGrpTypeEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 销售合同逻辑业务帮助类。
 * 
 */
public class SalContractBillHelper extends BillTplHelper {
    
    /**
     * Returns a new map on each call that pairs amount-plan keys with this contract's values.
     * appid, viewtype and plantype are given constants here; the rest name header fields and the
     * payentry collection with its columns, which setPayEntrys defaults before the plan is
     * computed.
     */
    public static Map<String, String> getPlanCommonFieldMapping() {

        Map<String, String> propertyMapping = new HashMap<>();
        propertyMapping.put("appid", "04FF=O0EMI=4");
        propertyMapping.put("viewtype", "15");
        propertyMapping.put("plantype", "salconm");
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
        propertyMapping.put("amountdate", "paydate");
        return propertyMapping;
    }
    

    /**
     * 补充销售合同相关信息。
     * <p>
     * 操作员 业务组 部门 客户 结算方式 分录组织 付款计划
     * 
     * @param bills
     *            业务单据
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {

        // The base-class completion runs on the whole list first, before the empty check below,
        // and only the bills it keeps go on.
        bills = BillTplHelper.completeBillInfo(bills);

        // When the base completion leaves nothing, its result is returned as is, without the
        // sales-specific defaults.
        if (CommonUtils.isNull(bills)) {
            return bills;
        }

        // Only bills that pass the null and org checks are added here, so the returned list can be
        // shorter than the input.
        List<DynamicObject> result = new ArrayList<DynamicObject>(10);

        // Shared across every bill and entry in this call, so each organization id triggers at
        // most one lookup per kind of default organization.
        Map<String, Object> cacheMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }

            DynamicObject org = bill.getDynamicObject("org");
            // A bill without org is dropped from the result entirely, not just left unfilled.
            if (org == null) {
                continue;
            }

            /** 操作员 默认无值且根据组织计算操作员与业务组 */
            setDefaultOperatorGroup(bill);

            /** 申请部门 默认值取操作员的默认部门 */
            setDefaultDept(bill);

            /** 客户 */
            setCustomerInfo(bill);

            /** 设置结算方式 */
            setDefaultFinanceInfo(bill);

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");

            for (DynamicObject entry : entries) {
                /** 设置主体组织 收货/开票组织默认值 */
                setDefaultEntryOrg(bill, entry, cacheMap);

            }
            // 付款计划应收应结
            setPayEntrys(bill);
            result.add(bill);
        }
        return result;
    }

    /**
     * 补齐付款/应收分录信息
     * 
     * @param bill
     *            单据
     */
    private static void setPayEntrys(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");
        DynamicObject entrysettleorg = null;
        // With no billentry rows the settle organization stays null, and pay rows without one stay
        // empty.
        if (!entries.isEmpty()) {
            entrysettleorg = entries.get(0).getDynamicObject("entrysettleorg");
        }
        for (DynamicObject entry : payEntrys) {
            // Every pay row is marked UPDATE unconditionally, overwriting any change type it held.
            entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
            Object isPreRec = entry.get("isprepay");
            // Each default below applies only when the value is missing, so values already entered
            // are kept.
            if (isPreRec == null) {
                entry.set("isprepay", Boolean.FALSE);
            }
            // 设置初始默认值
            if (CommonUtils.isNull(entry.getString("timeunit"))) {
                entry.set("timeunit", "A");// 时间单位
            }
            if (CommonUtils.isNull(entry.getDate("paydate"))) {
                entry.set("paydate", bill.getDate("biztime"));// 付款日期
            }
            if (entry.getDynamicObject("recentrysettleorg") == null) {
                entry.set("recentrysettleorg", entrysettleorg);
            }
        }
        // Runs after the defaults so the plan calculation sees filled pay rows; the context
        // carries the sales contract entity id and the field mapping above.
        AmountPlanHelper.calAmountPlanForDynamicObject(getPayPlanCommonText("conm_salcontract"), bill);// 计算计划金额
    }

    private static void setCustomerInfo(DynamicObject bill) {

        DynamicObject customer = bill.getDynamicObject("customer");
        // Without a customer nothing on the bill changes, including the contract party fields
        // further down.
        if (customer == null) {
            return;
        }
        /** 初始化收货客户 */
        DynamicObject reccustomer = bill.getDynamicObject("reccustomer");
        if (reccustomer == null) {
            // 收货客户为空时，取客户的收货客户
            bill.set("reccustomer", CustomerHelper.getCustomerOriginal(customer, "delivercustomerid"));
        }
        // Read again because the line above may just have filled it; the linkman and address then
        // come from whichever receiving customer is now set.
        reccustomer = bill.getDynamicObject("reccustomer");
        if (reccustomer != null) {
            // 联系人表头字段
            if (StringUtils.isEmpty(bill.getString("reclinkman"))) {
                bill.set("reclinkman", CustomerHelper.getLinkmanObject(reccustomer));
            }
            // 联系人地址字段
            if (StringUtils.isEmpty(bill.getString("receiveaddress"))) {
                bill.set("receiveaddress", CustomerHelper.getAddress(reccustomer));
            }
        }
        /** 初始化付款客户 */
        if (bill.getDynamicObject("payingcustomer") == null) {
            // Paying and settlement customers come from the customer's related fields only when
            // the bill has none.
            bill.set("payingcustomer", CustomerHelper.getCustomerOriginal(customer, "paymentcustomerid"));
        }
        if (bill.getDynamicObject("settlecustomer") == null) {
            bill.set("settlecustomer", CustomerHelper.getCustomerOriginal(customer, "invoicecustomerid"));
        }
        // 合同方1
        if (bill.getString("party1st") == null
                || StringUtils.isEmpty(bill.getString("party1st"))) {
            // Contact and phone are filled only inside this branch, so a bill that already names
            // party1st keeps blank contact fields blank.
            bill.set("party1st", customer.getLocaleString("name").getLocaleValue());
            /** 初始化联系人 */
            if (bill.getString("contactperson1st") == null
                    || StringUtils.isEmpty(bill.getString("contactperson1st"))) {
                bill.set("contactperson1st", customer.getString("linkman"));
            }
            /** 初始化联系电话 */
            if (bill.getString("phone1st") == null
                    || StringUtils.isEmpty(bill.getString("phone1st"))) {
                bill.set("phone1st", customer.get("bizpartner_phone"));
            }
        }
        DynamicObject contParties = bill.getDynamicObject("contparties");// 合同对方
        if (contParties != null) {
            // Same rule for the counterparty: contact and phone default only when party2nd was
            // empty.
            if (StringUtils.isEmpty(bill.getString("party2nd")) || bill.getString("party2nd") == null) {
                String party2nd = contParties.getLocaleString("name").getLocaleValue();
                bill.set("party2nd", party2nd);
                /** 初始化联系人 */
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("contactperson2nd"))) {
                    String contacts = contParties.getString("contacts");
                    bill.set("contactperson2nd", contacts);
                }
                /** 初始化联系电话 */
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("phone2nd"))) {
                    String phone = contParties.getString("phone");
                    bill.set("phone2nd", phone);
                }
            }
        }
    }

    /**
     * 设置操作员 业务组
     * 
     * @param bill
     *            业务单据
     */
    private static void setDefaultOperatorGroup(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        long userId = UserServiceHelper.getCurrentUserId();
        // With no current user id, nothing is defaulted.
        if (0L == userId) {
            return;
        }
        // Three cases. With no operator, the default operator and group are looked up for the org,
        // the current user and the sales group type. With an operator but no group, the group is
        // loaded from the operator's operatorgrpid. With both set, nothing changes.
        if (operator == null && org != null) {
            Map<String, DynamicObject> operatorAndGroup = kd.mpscmm.msbd.business.helper.OperatorGroupHelper
                    .getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId, OperatorGrpTypeEnum.SALEGRP.getValue());
            if (!operatorAndGroup.isEmpty()) {
                bill.set("operator", operatorAndGroup.get("operator"));
                // An operator group already on the bill is kept even when the operator is filled
                // from the lookup.
                if (operatorGroup == null) {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        } else if (operator != null && operatorGroup == null) {
            operatorGroup =
                    BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
            bill.set("operatorgroup", operatorGroup);
        }
    }

    /**
     * 设置申请部门
     * 
     * @param bill
     *            合同单据
     */
    private static void setDefaultDept(DynamicObject bill) {
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        // Runs after setDefaultOperatorGroup, so an operator filled there can supply the
        // department; a bill that has a department, or whose operator has no linked user, is left
        // alone.
        if (dept == null && operator != null) {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
                dept = OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }

    /**
     * 获取付款计划 金额计划公共对象
     * 
     * @param entityId
     *            实体标识
     */
    public static CommonContext getPayPlanCommonText(String entityId) {

        // Fetches the context through CommonContext.get(), sets the entity id and adds the sales
        // field mapping to the map that getProperytMapping returns; putAll overwrites any keys
        // already present.
        CommonContext commonContext = CommonContext.get();
        commonContext.setEntityId(entityId);
        Map<String, String> propertyMapping = commonContext.getProperytMapping();
        propertyMapping.putAll(getPlanCommonFieldMapping());
        return commonContext;
    }

    /**
     * 设置结算方式
     * 
     * @param bill
     *            合同单据
     */
    private static void setDefaultFinanceInfo(DynamicObject bill) {
        // 结算方式
        if (CommonUtils.isNull(bill.getDynamicObject("settletype"))) {
            // The customer may be null here and is passed to CurrencyHelper.getSettletype as is.
            DynamicObject customer = bill.getDynamicObject("customer");
            DynamicObject settletype = CurrencyHelper.getSettletype(customer);
            bill.set("settletype", settletype);
        }
    }

    /**
     * 设置主体组织与开票 收货组织默认值
     * 
     * @param bill
     *            业务单
     * @param entry
     *            分录
     * @param cacheMap
     *            主表与分录之间缓存 key：orgId+settle/inv
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        // 主体组织
        DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
        if (orgId != null && settleOrg == null) { // 单据主业务组织不为空，主体合同组织为空 需要自动填充默认值
            // Keys join the org id and the field name, e.g. org 1001 gives "1001entrysettleorg",
            // so the settle and inventory defaults of the same org don't collide.
            String settleCacheKey = orgId + "entrysettleorg";
            // isCached checks containsKey, so a null lookup result is cached too and is not looked
            // up again for later entries of that org.
            if (isCached(cacheMap, settleCacheKey)) {
                settleOrg = (DynamicObject) cacheMap.get(settleCacheKey); // 从缓存中取值
            } else {
                // Both lookups pass the bill org id with fixed codes; only the middle code differs
                // between the settle and the inventory organization.
                settleOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "03", "10", "toorg");
                cacheMap.put(settleCacheKey, settleOrg); // 缓存并赋值

            }
            entry.set("entrysettleorg", settleOrg);
        }
        // 收货组织
        DynamicObject recOrg = (DynamicObject) entry.get("entryinvorg");
        if (orgId != null && recOrg == null) { // 单据主业务组织不为空，收货组织为空自动填充默认值
            // 从缓存中取
            String cacheKey = orgId + "entryinvorg";
            if (isCached(cacheMap, cacheKey)) {
                recOrg = (DynamicObject) cacheMap.get(cacheKey); // 从缓存中取值
            } else {
                recOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "03", "05", "toorg");
                cacheMap.put(cacheKey, recOrg);
            }
            entry.set("entryinvorg", recOrg);
        }
        // Delivery date falls back to the bill's business time only when it is empty.
        if (entry.getDate("deliverydate") == null) {
            // 交货日期设置默认值
            entry.set("deliverydate", bill.getDate("biztime"));
        }
        /** 产品线无值时默认带出物料的产品线，如果物料为非配置物料，则清除配置物料编码 */
        DynamicObject material = entry.getDynamicObject("material");
        if ((material != null) && (material.getDynamicObject("masterid") != null)) {
            DynamicObject masterid = material.getDynamicObject("masterid");
            if (entry.getDynamicObject("productline") == null) {
                // 产品线为空时取物料的产品线
                DynamicObject productLine = masterid.getDynamicObject("productline");
                entry.set("productline", productLine);
            }
            // 物料是否是 配置品
            if (!"2".equals(masterid.getString("configproperties"))) {
                entry.set("configuredcode", null);
            }
        }

    }

    /**
     * A presence check rather than a null check, so cached null results count as hits.
     */
    private static boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }
}
