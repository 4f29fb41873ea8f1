/*
 * Fills in missing header, party, organization, quantity and amount fields on purchase and sales
 * contract bills, then recalculates each bill's amount plan. Each public entry point walks a list
 * of bills and runs the same ordered chain on each one: header defaults (category, type, currency,
 * statuses, date), signing-party fields, counterparty fields, settlement type, operator and group,
 * department, and entry rows. Most steps write a field only when it is still null or empty, so
 * values already on the bill are kept. Later steps read fields that earlier steps wrote, so the
 * order matters: the operator must be set before the department, and the type before the statuses
 * and the payment-entry time point.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.OperatorGrpTypeEnum;

public class BillBotpHelper {

    /**
     * Applies purchase-side defaults to each bill, and does nothing for a null or empty list. One
     * context is fetched before the loop and shared by every bill's amount-plan calculation.
     */
    @Deprecated
    public static void purContractDefValue(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        CommonContext commonContext = AmountHelper.getContext();

        bills.forEach(bill -> {
            // 合同头默认值
            contractHeadDefValue(bill);
            // 采购合同签订信息默认值
            setPurConparties(bill);
            // 供应商信息 provideraddress providerlinkman
            setSupplierInfo(bill);
            // 供应商结算方式
            setSettletype(bill, "supplier");
            // 组织 - 采购员信息默认值
            setOperatorGrp(bill, OperatorGrpTypeEnum.PURCHASEGRP.getValue());
            // 组织 - 部门信息默认值
            setDept(bill);
            // 行项默认值 amount price priceandtax taxamount discountamount amountandtax
            setEntry(bill);

            // 付款处理
            DynamicObject type = bill.getDynamicObject("type");
            // Prepayment rows with no time point inherit the one on the contract type chosen in
            // the header step. Rows not marked as prepayment have their time point cleared, so no
            // old value is left behind. For example, a row with isprepay true and an empty
            // pretimepoint takes the type's value when the type has a non-empty one; otherwise it
            // stays empty.
            DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
            for (DynamicObject entry : payentrys) {
                Boolean isprepay = entry.getBoolean("isprepay");
                String pretimepoint = entry.getString("pretimepoint");
                if (isprepay != null && isprepay) {
                    if (StringUtils.isEmpty(pretimepoint) && type != null) {
                        if (!StringUtils.isEmpty(type.getString("pretimepoint"))) {
                            entry.set("pretimepoint", type.getString("pretimepoint"));
                        }
                    }
                } else {
                    entry.set("pretimepoint", "");
                }
            }

            // 计算金额计划
            AmountPlanHelper.calAmountPlanForDynamicObject(commonContext, bill);
        });
    }


    /**
     * Runs the same chain as the purchase entry point, but with customer-side parties and the
     * sales operator group type. It adds a product-line default for entry rows and has no
     * payment-entry step.
     */
    @Deprecated
    public static void salContractDefValue(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        CommonContext commonContext = AmountHelper.getContext();
        bills.forEach(bill -> {
            // 合同头默认值
            contractHeadDefValue(bill);
            // 销售合同签订信息默认值
            setSalConparties(bill);
            // 客户信息 reclinkman receiveaddress
            setCustomerInfo(bill);
            // 客户结算方式
            setSettletype(bill, "customer");
            // 组织 - 销售员信息默认值
            setOperatorGrp(bill, OperatorGrpTypeEnum.SALEGRP.getValue());
            // 组织 - 部门信息默认值
            setDept(bill);
            // 行项默认值 amount price priceandtax taxamount discountamount amountandtax
            setEntry(bill);
            // Runs after setEntry has computed the amounts; it fills only product lines that are
            // still empty.
            setSalEntry(bill);

            // 计算金额计划
            AmountPlanHelper.calAmountPlanForDynamicObject(commonContext, bill);
        });
    }

    /**
     * 设置业务组
     * @param bill 业务对象
     */
    private static void setOperatorGrp(DynamicObject bill, String grptype) {

        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        DynamicObject org = bill.getDynamicObject("org");
        // No lookup happens without an organization. When both operator and group are already set,
        // the bill is left as it is. When only one of them is set, both are overwritten if a match
        // is found.
        if (org == null) {
            return;
        }
        if (operator != null && operatorGroup != null) {
            return;
        }
        // 业务组织获取业务组
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
        // 业务组类型
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", grptype);
        // 启用
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Loads the enabled operator groups of the requested type that the organization may use,
        // keyed by primary key. Those keys then restrict the operator search below.
        Map<Object, DynamicObject> operatorGroupDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (operatorGroupDynamicObjectMap == null || operatorGroupDynamicObjectMap.size() <= 0) {
            return;
        }
        // 业务组id的集合
        qFilter1 = new QFilter("operatorgrpid", "in", operatorGroupDynamicObjectMap.keySet());
        // 业务人员类型
        qFilter2 = new QFilter("opergrptype", "=", grptype);
        //业务人员
        qFilter3 = new QFilter("operatorid", "=", UserServiceHelper.getCurrentUserId());
        // 有效
        QFilter qFilter4 = new QFilter("invalid", "=", Boolean.FALSE);
        // 业务人员
        DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator",
            "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid",
            new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        // Only a valid operator record for the current user, in one of the loaded groups,
        // qualifies. When several match, the first one loaded wins. Its group is looked up in the
        // map by the value of its operatorgrpid field.
        if (operators == null || operators.length <= 0 || operators[0] == null) {
            return;
        }
        bill.set("operator", operators[0]);
        bill.set("operatorgroup", operatorGroupDynamicObjectMap.get(operators[0].get("operatorgrpid")));
    }

    /**
     * 获取部门信息
     *
     * @param bill 业务对象
     */
    private static void setDept(DynamicObject bill) {

        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");

        // An existing department is kept. Otherwise the department is derived from the operator,
        // so this method must run after setOperatorGrp.
        if (dept != null) {
            return;
        }
        if (operator == null) {
            return;
        }
        DynamicObject user = (DynamicObject) operator.get("operatorid");
        if (user == null) {
            return;
        }
        // The department is the main organization of the operator's user, and the org object is
        // loaded with only its id.
        Long deptId = UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
        dept = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] {new QFilter("id", "=", deptId)});
        bill.set("dept", dept);
    }

    /**
     * 合同头信息默认值
     *
     * @param bill 业务对象
     */
    private static void contractHeadDefValue(DynamicObject bill) {

        MainEntityType entityType = (MainEntityType) bill.getDataEntityType();
        Long billTypeID = (Long) bill.get("billtype.id");
        // 单据类型参数
        DynamicObject category = bill.getDynamicObject("category");
        // A missing category falls back to the bill-type parameter for this entity and bill type.
        // That fallback may also be null, which skips the type step below.
        if (category == null) {
            category = (DynamicObject) BillTypeParameterHelper.getBillTypeParameterValue(entityType, billTypeID, "category");
            bill.set("category", category);
        }

        // 业务类型，按合同分类取默认业务类型
        if (bill.getDynamicObject("type") == null && category != null) {
            // Only an enabled type that is marked as the default for the category is taken. If
            // several match, the first value from the cache map is used. If none match, the type
            // stays empty.
            QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
            QFilter isdefaultQF = new QFilter("isdefault", "=", Boolean.TRUE);
            QFilter enableQF = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            // conmprop 所有合同属性
            Map<Object, DynamicObject> contType = BusinessDataServiceHelper.loadFromCache("conm_type",
                "conmprop,activesign,activereview,activearchive,pretimepoint", new QFilter[] {contcategoryQF, isdefaultQF, enableQF});
            Optional<DynamicObject> type = contType.values().stream().findFirst();
            if (type.isPresent()) {
                bill.set("type", type.get());
                bill.set("conmprop", type.get().getString("conmprop"));
            }
        }

        // 货币、汇率表、汇率
        Map<String, Object> res4P = CurrencyHelper.get4P(bill);
        // All six currency and exchange-rate fields are overwritten from the computed result,
        // unlike most other header fields here, which keep existing values.
        bill.set("currency", res4P.get("currency"));
        bill.set("settlecurrency", res4P.get("settlecurrency"));
        bill.set("exratetable", res4P.get("exratetable"));
        bill.set("exratedate", res4P.get("exratedate"));
        bill.set("exchangerate", res4P.get("exchangerate"));
        bill.set("exchangetype", res4P.get("exchangetype"));
        
        // 设置流程状态等为初始状态 signstatus reviewstatus filingstatus
        setConmType(bill);
        // conmprop
        DynamicObject type = bill.getDynamicObject("type");
        // conmprop is copied again from whatever type is now on the bill, so a type that was
        // already present before this call also sets it.
        if (type != null) {
            bill.set("conmprop", type.getString("conmprop"));
        }
        // 业务日期
        Date biztime = bill.getDate("biztime");
        // A missing business date becomes the current time from the time service.
        if (biztime == null) {
            bill.set("biztime", TimeServiceHelper.now());
        }
    }

    /**
     * 设置流程状态为初始状态
     * @param bill 业务对象
     */
    private static void setConmType(DynamicObject bill) {
        DynamicObject type = bill.getDynamicObject("type");
        // Each status is set to its initial value when the type activates that process, and to
        // INACTIVE otherwise. For example, activesign true gives UNSIGN and false gives INACTIVE.
        // Existing statuses are overwritten, and with no type they are left as they are.
        if (type != null) {
            bill.set("signstatus",
                type.getBoolean("activesign") ? BizSignStatusEnum.UNSIGN.getValue() : BizSignStatusEnum.INACTIVE.getValue());
            bill.set("reviewstatus",
                type.getBoolean("activereview") ? BizReviewStatusEnum.UNREVIEW.getValue() : BizReviewStatusEnum.INACTIVE.getValue());
            bill.set("filingstatus",
                type.getBoolean("activearchive") ? FilingStatusEnum.UNFILED.getValue() : FilingStatusEnum.INACTIVE.getValue());
        }
    }

    /**
     * 获取供应商信息
     *
     * @param bill 业务对象
     */
    private static void setSupplierInfo(DynamicObject bill) {

        DynamicObject supplier = bill.getDynamicObject("supplier");
        
        // 供应商为空
        if (supplier == null) {
            // Without a main supplier, none of the supplier-side fields are defaulted.
            return;
        }
        
        // 交货方
        DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
        // The delivery, invoicing and receiving suppliers each default to the related supplier
        // stored on the main supplier under the named field.
        if (providerSupplier == null) {
            bill.set("providersupplier", SupplierHelper.getSupplierOriginal(supplier, "deliversupplierid"));
        }
        // The field is read again so that the linkman and address can come from a delivery
        // supplier that was just defaulted above.
        providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier != null) {
            if (StringUtils.isEmpty(bill.getString("providerlinkman"))) {
                bill.set("providerlinkman", SupplierHelper.getLinkmanObject(providerSupplier));
            }
            if (StringUtils.isEmpty(bill.getString("provideraddress"))) {
                bill.set("provideraddress", SupplierHelper.getAddress(providerSupplier));
            }
        }
        // 开票方
        if (bill.getDynamicObject("invoicesupplier") == null) {
            bill.set("invoicesupplier", SupplierHelper.getSupplierOriginal(supplier, "invoicesupplierid"));
        }
        // 收货方
        if (bill.getDynamicObject("receivesupplier") == null) {
            bill.set("receivesupplier", SupplierHelper.getSupplierOriginal(supplier, "receivingsupplierid"));
        }
        // 乙方信息
        if(bill.getString("party2nd") == null || StringUtils.isEmpty(bill.getString("party2nd"))) {
            // 乙方
            String party2nd = supplier.getLocaleString("name").getLocaleValue();
            // The party-B name, contact and phone come from the main supplier itself, not from the
            // delivery supplier. Name and linkman use their values in the current locale.
            bill.set("party2nd", party2nd);
        }
        if(bill.getString("contactperson2nd") == null || StringUtils.isEmpty(bill.getString("contactperson2nd"))) {
            //乙方联系人
            String linkman = supplier.getLocaleString("linkman").getLocaleValue();
            bill.set("contactperson2nd", linkman);
        }
        if(bill.getString("phone2nd") == null || StringUtils.isEmpty(bill.getString("phone2nd"))) {
            // 乙方电话
            String bizpartnerPhone = supplier.getString("bizpartner_phone");
            bill.set("phone2nd", bizpartnerPhone);
        }
    }

    /**
     * 获取客户信息
     * @param bill 业务对象
     */
    private static void setCustomerInfo(DynamicObject bill) {

        DynamicObject customer = bill.getDynamicObject("customer");
        
        if (customer == null) {
            return;
        }

        // 收货方
        DynamicObject reccustomer = bill.getDynamicObject("reccustomer");
        // The receiving, paying and settling customers default to the related customers stored on
        // the main customer. The settling customer is read from invoicecustomerid.
        if (reccustomer == null) {
            bill.set("reccustomer", CustomerHelper.getCustomerOriginal(customer, "delivercustomerid"));
        }
        // The field is read again so that the linkman and address can come from a receiving
        // customer that was just defaulted above.
        reccustomer = bill.getDynamicObject("reccustomer");
        if (reccustomer != null) {
            if (StringUtils.isEmpty(bill.getString("reclinkman"))) {
                bill.set("reclinkman", CustomerHelper.getLinkmanObject(reccustomer));
            }
            if (StringUtils.isEmpty(bill.getString("receiveaddress"))) {
                bill.set("receiveaddress", CustomerHelper.getAddress(reccustomer));
            }
        }
        // 付款方
        if (bill.getDynamicObject("payingcustomer") == null) {
            bill.set("payingcustomer", CustomerHelper.getCustomerOriginal(customer, "paymentcustomerid"));
        }
        // 结算方
        if (bill.getDynamicObject("settlecustomer") == null) {
            bill.set("settlecustomer", CustomerHelper.getCustomerOriginal(customer, "invoicecustomerid"));
        }
        // 甲方信息
        if(bill.getString("party1st") == null || StringUtils.isEmpty(bill.getString("party1st"))) {
            // 甲方
            bill.set("party1st", customer.getLocaleString("name").getLocaleValue());
        }
        if(bill.getString("contactperson1st") == null || StringUtils.isEmpty(bill.getString("contactperson1st"))) {
            //甲方联系人
            bill.set("contactperson1st", customer.getString("linkman"));
        }
        // The customer's linkman is read as a plain string and bizpartner_phone as a raw value,
        // whereas the supplier side reads linkman as a localized string.
        if(bill.getString("phone1st") == null || StringUtils.isEmpty(bill.getString("phone1st"))) {
            // 甲方电话
            bill.set("phone1st", customer.get("bizpartner_phone"));
        }

    }

    /**
     * clientType names the bill field that holds the counterparty, "supplier" or "customer". An
     * existing settlement type is kept; otherwise it is derived from that counterparty.
     */
    private static void setSettletype(DynamicObject bill, String clientType) {

        if (bill.getDynamicObject("settletype") == null) {
            bill.set("settletype", CurrencyHelper.getSettletype(bill.getDynamicObject(clientType)));
        }
    }

    /**
     * 获取采购合同签订方/甲方信息
     *
     * @param bill 业务对象
     */
    private static void setPurConparties(DynamicObject bill) {

        // On purchase contracts the organization's signing party fills the party-A fields. With no
        // organization, or no enabled default signing party for it, nothing is changed.
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject contParties = bill.getDynamicObject("contparties");
        // A signing party already on the bill is used as it is; only a missing one is loaded and
        // stored.
        if (contParties == null) {
            // 为空取默认签约方
            contParties = loadContParties(org);
            if (contParties == null) {
                return;
            }
            bill.set("contparties", contParties);
        }

        // 甲方信息
        if(StringUtils.isEmpty(bill.getString("party1st")) || bill.getString("party1st") == null) {
            // 甲方
            String party1st = contParties.getLocaleString("name").getLocaleValue();
            bill.set("party1st", party1st);
        }
        if(StringUtils.isEmpty(bill.getString("contactperson1st")) || bill.getString("contactperson1st") == null) {
            //甲方联系人
            String contacts = contParties.getString("contacts");
            bill.set("contactperson1st", contacts);
        }
        if(StringUtils.isEmpty(bill.getString("phone1st")) || bill.getString("phone1st") == null) {
            // 甲方电话
            String phone = contParties.getString("phone");
            bill.set("phone1st", phone);
        }

    }

    /**
     * 获取销售合同签订方/乙方信息
     * @param bill 业务对象
     */
    private static void setSalConparties(DynamicObject bill) {

        // Works like the purchase version, but the signing party fills the party-B fields, while
        // setCustomerInfo fills party A from the customer.
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject contParties = bill.getDynamicObject("contparties");
        if (contParties == null) {
            // 为空取默认签约方
            contParties = loadContParties(org);
            if (contParties == null) {
                return;
            }
            bill.set("contparties", contParties);
        }

        // 乙方信息
        if(StringUtils.isEmpty(bill.getString("party2nd")) || bill.getString("party2nd") == null) {
            // 乙方
            String party2nd = contParties.getLocaleString("name").getLocaleValue();
            bill.set("party2nd", party2nd);
        }
        if(StringUtils.isEmpty(bill.getString("contactperson2nd")) || bill.getString("contactperson2nd") == null) {
            //乙方联系人
            String contacts = contParties.getString("contacts");
            bill.set("contactperson2nd", contacts);
        }
        if(StringUtils.isEmpty(bill.getString("phone2nd")) || bill.getString("phone2nd") == null) {
            // 乙方电话
            String phone = contParties.getString("phone");
            bill.set("phone2nd", phone);
        }

    }

    private static void setSalEntry(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // A row with an empty product line takes the one on its material's master record. Rows
        // without a material or master record are skipped and stay empty.
        for (DynamicObject row : entry) {
            // 产品线取物料主档的产品线
            if (row.getDynamicObject("productline") == null) {
                DynamicObject material = row.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                if (material.getDynamicObject("masterid") == null) {
                    continue;
                }
                DynamicObject productLine = material.getDynamicObject("masterid").getDynamicObject("productline");
                row.set("productline", productLine);
            }
        }

    }

    /**
     * 默认行信息
     * @param bill 业务对象
     */
    private static void setEntry(DynamicObject bill) {
        // Collects per-row totals while it writes each row's computed values, so the header totals
        // match the rows just written.
        BigDecimal allAmount = BigDecimal.ZERO;
        BigDecimal allAmountAndTax = BigDecimal.ZERO;
        BigDecimal allTaxAmount = BigDecimal.ZERO;
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject("material");
            DynamicObject masterMaterial = row.getDynamicObject("materialmasterid");
            // The master material comes from the row's material: a bd_material object is itself
            // the master, and any other material object supplies its masterid.
            if (masterMaterial == null) {
                DynamicObject masterid = (DynamicObject) getMatPropValue(material, "masterid");
                row.set("materialmasterid", masterid);
            }
            // AmountHelper computes all the row amounts from the bill and row. The three sums
            // below take their values from this map.
            Map<String, BigDecimal> amountMap = AmountHelper.getAmount(bill, row);
            BigDecimal amount = amountMap.get("amount");
            BigDecimal taxAmount = amountMap.get("taxamount");
            BigDecimal amountAndTax = amountMap.get("amountandtax");
            allAmount = allAmount.add(amount);
            allAmountAndTax = allAmountAndTax.add(amountAndTax);
            allTaxAmount = allTaxAmount.add(taxAmount);
            setEntryRow(bill, row, amountMap);
        }
        boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
        // Header totals are overwritten only when the bill is set to sum from its entries. For
        // example, rows with amountandtax 100 and 50 give totalallamount 150. Otherwise the header
        // totals stay as entered.
        if (isEntrySumAmt) {
            bill.set("totalallamount", allAmountAndTax);
            bill.set("totalamount", allAmount);
            bill.set("totaltaxamount", allTaxAmount);
        }
    }

    /**
     * 行信息设置
     * @param bill 业务对象
     * @param row 分录行
     * @param amountMap 金额计算结果
     */
    private static void setEntryRow(DynamicObject bill, DynamicObject row, Map<String, BigDecimal> amountMap) {
        BigDecimal amount = amountMap.get("amount");
        BigDecimal taxAmount = amountMap.get("taxamount");
        BigDecimal amountAndTax = amountMap.get("amountandtax");
        // Each computed amount and price is written back unconditionally, replacing whatever the
        // row held.
        row.set("amount", amount);
        row.set("taxamount", taxAmount);
        row.set("amountandtax", amountAndTax);
        row.set("price", amountMap.get("price"));
        row.set("priceandtax", amountMap.get("priceandtax"));
        row.set("discountamount", amountMap.get("discountamount"));
        row.set("curamount", amountMap.get("curamount"));
        row.set("curtaxamount", amountMap.get("curtaxamount"));
        row.set("curamountandtax", amountMap.get("curamountandtax"));
        // 基本单位字段设置
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        // A missing base unit defaults to the base unit on the material master. The quantity
        // conversion below uses this unit.
        if (baseUnit == null) {
            baseUnit = row.getDynamicObject("material.masterid.baseunit");
            row.set("baseunit", baseUnit);
        }
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        // A null or zero base quantity is recomputed by converting qty from the row unit into the
        // base unit through the material master. A non-zero base quantity is kept.
        if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal qty = row.getBigDecimal("qty");
            DynamicObject unit = row.getDynamicObject("unit");
            DynamicObject masterid = row.getDynamicObject("material.masterid");
            baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterid, unit, qty, baseUnit);
            row.set("baseqty", baseQty);
        }

        // 辅助单位字段计算
        DynamicObject materialInfo = row.getDynamicObject("material");
        // Auxiliary unit and quantity are only filled when the row has a material.
        if (materialInfo != null) {
            if (row.get("auxunit") == null) {
                DynamicObject auxUnit = materialInfo.getDynamicObject("masterid.auxptyunit");
                row.set("auxunit", auxUnit);
            }
            // The auxiliary quantity is recomputed only when it is zero. It is derived from the
            // base unit and base quantity resolved above, so those must be set first.
            if (row.getBigDecimal("auxqty").compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject auxUnit = row.getDynamicObject("auxunit");
                row.set("auxqty",
                    BillQtyAndUnitHelper.getAuxQty(materialInfo, auxUnit, baseUnit, baseQty));
            }
        }

        // 结算组织
        DynamicObject settleOrg = row.getDynamicObject("entrysettleorg");
        // The settlement org defaults to the org that the bill's organization delegates to with
        // target view 10. The source view is 02 for conm_purcontract and 03 for conm_salcontract;
        // other entity names get no default.
        if (settleOrg == null) {
            Long defaultOrgId = null;
            String entityName = bill.getDataEntityType().getName();
            DynamicObject org = bill.getDynamicObject("org");
            if ("conm_purcontract".equals(entityName)) {
                // 采购业务组织委托的结算组织
                defaultOrgId = getOrgRelationParam((Long) org.getPkValue(), "02", "10",
                    "toorg");
            } else if ("conm_salcontract".equals(entityName)) {
                // 销售业务组织委托的结算组织
                defaultOrgId = getOrgRelationParam((Long) org.getPkValue(), "03", "10",
                    "toorg");
            }
            if (defaultOrgId != null) {
                row.set("entrysettleorg", BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org"));
            }
        }
        // 库存组织
        DynamicObject entryinvorg = row.getDynamicObject("entryinvorg");
        // The inventory org is found the same way, with target view 05.
        if (entryinvorg == null) {
            Long entryinvorgId = null;
            String entityName = bill.getDataEntityType().getName();
            DynamicObject org = bill.getDynamicObject("org");
            if ("conm_purcontract".equals(entityName)) {
                // 采购业务组织委托的库存组织
                entryinvorgId = getOrgRelationParam((Long) org.getPkValue(), "02", "05", "toorg");
            } else if ("conm_salcontract".equals(entityName)) {
                // 销售业务组织委托的库存组织
                entryinvorgId = getOrgRelationParam((Long) org.getPkValue(), "03", "05", "toorg");
            }
            if (entryinvorgId != null) {
                row.set("entryinvorg", BusinessDataServiceHelper.loadSingleFromCache(entryinvorgId, "bos_org"));
            }
        }
        // 需求组织
        DynamicProperty entryReqOrgProp = row.getDynamicObjectType().getProperty("entryreqorg");
        // The requirement org is handled only when the row type has an entryreqorg property. It
        // looks in the reverse direction: it takes the org that delegates to the bill's
        // organization, with no source view restriction.
        if (entryReqOrgProp != null) {
            DynamicObject entryreqorg = row.getDynamicObject("entryreqorg");
            if (entryreqorg == null) {
                Long entryreqorgId = null;
                String entityName = bill.getDataEntityType().getName();
                DynamicObject org = bill.getDynamicObject("org");
                if ("conm_purcontract".equals(entityName)) {
                    // 委托给采购业务组织的源组织
                    entryreqorgId = getOrgRelationParam((Long) org.getPkValue(), null, "02", "fromorg");
                } else if ("conm_salcontract".equals(entityName)) {
                    // 委托给销售业务组织的源组织
                    entryreqorgId = getOrgRelationParam((Long) org.getPkValue(), null, "03", "fromorg");
                }
                if (entryreqorgId != null) {
                    row.set("entryreqorg", BusinessDataServiceHelper.loadSingleFromCache(entryreqorgId, "bos_org"));
                }
            }
        }
    }

    /**
     * Resolves the target org id for the given org types, then loads that org from the cache.
     */
    private static DynamicObject getToOrg(String fromOrgType, String toOrgType, Long fromOrgId) {
        Long toOrgId = OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, fromOrgId);
        return BusinessDataServiceHelper.loadSingleFromCache(toOrgId, "bos_org");
    }

    /**
     * Forwards to the org service, passing isIncludeFromOrgSelf through unchanged.
     */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        return OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
    }

    /**
     * 查找当前业务组织委托关系中的默认组织
     *
     * @param org 业务组织id
     * @param fromViewType 源业务组织类型，如“02”采购组织，“03”销售组织
     * @param orgViewType 目标业务组织类型，如“10”结算组织，“05”库存组织
     * @param directViewType “fromorg”取源组织默认值，“toorg”取目标组织默认值
     * @return 默认组织id
     */
    public static Long getOrgRelationParam(Long org, String fromViewType, String orgViewType, String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(org);
        param.setFromViewType(fromViewType);
        param.setToViewType(orgViewType);
        // Any value other than fromorg or toorg leaves the direction unset on the parameter.
        if ("fromorg".equals(directViewType)) {
            param.setDirectViewType("fromorg");
        } else if ("toorg".equals(directViewType)) {
            param.setDirectViewType("toorg");
        }
        return OrgUnitServiceHelper.getOrgForFormDefValue(param);
    }

    /**
     * 根据业务单元查找法人组织
     *
     * @param org            业务组织
     * @param isBizUnit      业务组织是否是业务单元
     * @param isSearchUpward 是否向上查找法人组织
     * @return 法人组织对象
     */
    private static DynamicObject getCompanyByOrg(DynamicObject org, Boolean isBizUnit, Boolean isSearchUpward) {

        // A null org or null key gives null, and so does a null lookup result. Otherwise the
        // company is loaded by the map's id entry.
        if (org == null || org.getPkValue() == null) {
            return null;
        }

        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue(), isBizUnit, isSearchUpward);
        if (map == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(map.get("id"), "bos_org");

    }

    /**
     * 物料属性取值
     *
     * @param material 物料或物料业务信息
     * @param key 属性名
     * @return 属性值
     */
    private static Object getMatPropValue(DynamicObject material, String key) {
        if (material == null) {
            return null;
        }
        String typeName = material.getDataEntityType().getName();
        // Accepts either a bd_material object or another material object that points to it through
        // masterid. For example, key baseunit on a non-master object reads masterid.baseunit.
        if ("masterid".equals(key)) {
            return "bd_material".equals(typeName) ? material : material.get("masterid");
        } else {
            return "bd_material".equals(typeName) ? material.get(key) : material.get("masterid." + key);
        }
    }

    private static DynamicObject loadContParties(DynamicObject org) {
        if (org == null) {
            return null;
        }
        // Matches the cached signing party that belongs to the org, is enabled and is marked as
        // the default.
        QFilter[] filters = {new QFilter("org.id", "=", org.getPkValue()),
            new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()),
            new QFilter("isdefault", "=", Boolean.TRUE)};
        return BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", filters);
    }
}
