/*
 * Applies contract performance control to bills linked to contracts. It filters bills by the
 * status each operation starts from, and rebuilds difference data for pm_xpurorderbill and
 * pm_xspurorderbill bills against their pm_purorderbill source. Validation groups bill lines under
 * their controlled contracts as a ContractInfo → ContractEntryInfo → PerformBillEntryInfo tree and
 * hands each contract to a validator chosen by form id. Write-back locks the controlled contracts,
 * adds direction-signed quantities and amounts to their header and entries, runs the close check,
 * saves them and releases the locks in a finally block. The fields to load come from
 * conm_recordrule mapping entries plus a fixed set read by these steps.
 */
package kd.scmc.conm.business.service.performctrl.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper;
import kd.scmc.conm.business.pojo.performctrl.ContractEntryInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractInfo;
import kd.scmc.conm.business.pojo.performctrl.PerformBillEntryInfo;
import kd.scmc.conm.business.service.performctrl.factory.PerformValidatorFactory;
import kd.scmc.conm.business.service.performctrl.validator.IPerformDataValidator;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

public class ContractPerformImpl extends AbstractContractPerform {

    private static final Log logger = LogFactory.getLog(ContractPerformImpl.class);

    /**
     * Returns the getFields list, so loaded bills carry every field that filtering, diff
     * rebuilding, validation and write-back later read.
     */
    @Override
    public List<String> onPreparePropertys(String formId) {
        return getFields(formId);
    }


    /**
     * 执行校验单据合法性过滤
     */
    @Override
    public DynamicObject[] beforeValidate(DynamicObject[] bills, String operateKey) {
        // Null or empty bills, or a missing operateKey, come back unchanged. Otherwise doFilter
        // runs first, so reCalcDiffData only loads source bills for the bills that remain.
        if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
            return bills;
        }
        // 1.根据操作保留单据状态
        bills = doFilter(bills, operateKey);
        //2.重新组装差异数据
        return reCalcDiffData(bills);
    }

    /**
     * The map stays empty when the form or operation needs no check, when no controlled contract
     * is linked, or when the validator finds nothing. Only failing lines add "success"=false and
     * "errorInfos".
     */
    @Override
    public Map<String, Object> validate(DynamicObject[] bills, String operateKey) {
        /// 待校验数据为空、操作标识为空
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>();
        if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
            return result;
        }
        try (TraceSpan span = Tracer.create("ContractPerformImpl", "validate")) {
            // The first bill's entity name decides the form for the whole array, so every bill
            // passed must be of one form.
            String performFormId = bills[0].getDataEntityType().getName();
            // 1.判断当前单据是否需要校验
            if (ContPerformCtrlHelper.isCheck(performFormId, operateKey)) {
                // 2.根据单据组装校验数据
                IPerformDataValidator validator = PerformValidatorFactory.getValidatorByFormId(performFormId);
                // Uses the bills as given. For change-bill forms, beforeValidate is the step that
                // replaces them with rebuilt difference data.
                List<ContractInfo> contractInfos = prepareValidateData(bills, operateKey);
                // 3.按合同的控制维度校验，返回校验错误数据
                result = doValidate(contractInfos, validator, operateKey);
            }
            // The elapsed time is logged on every path through the span, including when isCheck
            // skips validation.
            long end = System.currentTimeMillis();
            logger.info(ResManager.loadKDString("总校验耗时" + (end - start), "", ""));
            return result;
        }
    }

    /**
     * Nothing is written back unless ContPerformCtrlHelper.isWriteBack allows this form and
     * operation.
     */
    @Override
    public void writeback(DynamicObject[] bills, String operateKey) {
        if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
            return;
        }
        long start = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("ContractPerformImpl", "writeback")) {
            String formId = bills[0].getDataEntityType().getName();
            if (ContPerformCtrlHelper.isWriteBack(formId, operateKey)) {
                // 重新计算差异数据(变更单 col 、xpur_col )
                DynamicObject[] diffData = reCalcDiffData(bills);
                // The sign applied to every quantity and amount added to the contract. The same
                // value is used for all lines of the call.
                BigDecimal direction = ContPerformCtrlHelper.getDirection(operateKey);
                // 获取关联的合同id
                Map<String, Set<Long>> contractIds = ContPerformCtrlHelper.getContractIds(diffData);
                long lockStart = System.currentTimeMillis();
                // Only contracts whose control is enabled are loaded, keyed by primary key. Links
                // to other contracts are ignored in doWriteBack.
                Map<Long, DynamicObject> contMap = ContPerformCtrlHelper.getEnableCtrlContract(contractIds);
                // Lock keys come from the loaded contracts, so every contract that doWriteBack can
                // modify is covered.
                Set<Long> conmIdSet = contMap.values().stream().map(c -> (Long) c.getPkValue()).collect(Collectors.toSet());
                List<DLock> locks = ContPerformCtrlHelper.getLocks(conmIdSet, formId);
                long lockEnd = System.currentTimeMillis();
                // When CommonUtils.isNull judges the lock list absent, the whole write-back is
                // skipped and no contract is touched.
                if (!CommonUtils.isNull(locks)) {
                    logger.info(ResManager.loadKDString("获取锁成功，耗时：" + (lockEnd - lockStart), "", ""));
                    try {
                        if (!contMap.isEmpty()) {
                            logger.info(ResManager.loadKDString("搜索到的合同数据不为空", "", ""));
                            doWriteBack(diffData, contMap, direction, operateKey);
                        }
                    } finally {
                        // Runs even if doWriteBack or the save inside it throws, so the contracts
                        // never stay locked after this call.
                        ContPerformCtrlHelper.unLocks(locks);
                    }
                }
            }
            long end = System.currentTimeMillis();
            logger.info(ResManager.loadKDString("反写耗时:" + (end - start), "", ""));
        }
    }

    @Override
    public void record(DynamicObject[] bills, String operateKey) {
        // 不记录流水
    }

    /**
     * 根据operate过滤单据
     */
    private DynamicObject[] doFilter(DynamicObject[] bills, String operateKey) {
        String allowStatus = "";
        switch (operateKey) {
            case "submit":
                allowStatus = StatusEnum.SAVE.getValue();
                break;
            case "audit":
                allowStatus = StatusEnum.SUBMIT.getValue();
                break;
            case "unaudit":
            case "active":
            case "bizvalid":
                allowStatus = StatusEnum.AUDIT.getValue();
                break;
        }
        // 只保留当前操作允许状态的单据
        String lambdaAllowStatus = allowStatus;
        // lambdaAllowStatus exists because allowStatus is reassigned in the switch, and a lambda
        // may only capture effectively final locals. The result keeps the input order and can be
        // empty.
        return Arrays.stream(bills).filter(pbill -> lambdaAllowStatus.equals(pbill.get("billstatus").toString())).collect(Collectors.toList()).toArray(new DynamicObject[]{});
    }

    /**
     * 组装校验数据，确保是纬度qty，amt是正确的，变更单、xpur_col,xspur_col 是差异数据,非必要情况不用使用该类型 的数据，如销售、xsales_col
     */
    private List<ContractInfo> prepareValidateData(DynamicObject[] bills, String operateKey) {
        // Builds one ContractInfo for each controlled contract that at least one bill line
        // references.
        try (TraceSpan span = Tracer.create("ContractPerformImpl", "prepareValidateData")) {
            long start = System.currentTimeMillis();
            List<ContractInfo> list = new ArrayList<>();
            // 根据单据行数据获取合同id，组装数据
            Map<Long, DynamicObject> contMap = ContPerformCtrlHelper.getEnableCtrlContract(ContPerformCtrlHelper.getContractIds(bills));
            // With no controlled contract linked there is nothing to check, and doValidate gets an
            // empty list.
            if (contMap.isEmpty()) {
                return list;
            }
            BigDecimal direction = ContPerformCtrlHelper.getDirection(operateKey);
            // Nested grouping read below as contract id → contract entry id → bill entries that
            // point to that entry.
            Map<Long, Map<Long, List<DynamicObject>>> billMap = ContPerformCtrlHelper.groupBillsByConInfo(bills);
            for (Map.Entry<Long, DynamicObject> conEntrySet : contMap.entrySet()) {
                Long conId = conEntrySet.getKey();
                Map<Long, List<DynamicObject>> entryMap = billMap.get(conId);
                if (entryMap == null || entryMap.isEmpty()) {
                    continue;
                }
                DynamicObject contract = conEntrySet.getValue();
                ContractInfo contractInfo = getContractInfo(contract);
                DynamicObjectCollection conEntrys = contract.getDynamicObjectCollection("billentry");
                // Walking the contract's own entries keeps contract line order. Each referenced
                // entry gets one ContractEntryInfo holding all its bill lines, and unreferenced
                // entries are left out.
                for (DynamicObject conEntry : conEntrys) {
                    Long conEntryId = (Long) conEntry.getPkValue();
                    List<DynamicObject> billEntrys = entryMap.get(conEntryId);
                    if (billEntrys == null || billEntrys.size() <= 0) {
                        continue;
                    }
                    ContractEntryInfo contractEntryInfo = getContractEntryInfo(conEntry);
                    for (DynamicObject billEntry : billEntrys) {
                        PerformBillEntryInfo orderEntryInfo = getPerformBillEntryInfo(direction, billEntry);
                        contractEntryInfo.addPerformBillInfo(orderEntryInfo);
                    }
                    contractInfo.addContractEntryInfo(contractEntryInfo);
                }
                // Added once the contract has any grouped bill lines, independent of how many of
                // its entries matched.
                list.add(contractInfo);
            }
            long end = System.currentTimeMillis();
            logger.info(ResManager.loadKDString("校验数据包" + JSON.toJSONString(list) + " ;构造耗时：" + (end - start), "", ""));
            return list;
        }
    }

    /**
     * 逐个合同执行校验，汇总错误信息
     */
    private Map<String, Object> doValidate(List<ContractInfo> contractInfos, IPerformDataValidator validator, String operateKey) {
        // Each contract is checked with its own dimension, which getContractInfo takes from
        // type.excutecontrol.
        try (TraceSpan span = Tracer.create("ContractPerformImpl", "doValidate")) {
            long start = System.currentTimeMillis();
            Map<String, Object> result = new HashMap<>();
            List<OperateErrorInfo> errorInfos = new ArrayList<>();
            for (ContractInfo contractInfo : contractInfos) {
                // A null validator adds no errors, so the result then reads as a pass.
                if (validator != null) {
                    List<OperateErrorInfo> executeResult = validator.execute(contractInfo, operateKey, contractInfo.getDemension());
                    errorInfos.addAll(executeResult);
                }
            }
            // Keys are written only on failure; callers treat an empty map as success.
            if (errorInfos.size() > 0) {
                result.put("success", Boolean.FALSE);
                result.put("errorInfos", errorInfos);
            }
            long end = System.currentTimeMillis();
            logger.info(ResManager.loadKDString("校验耗时：" + (end - start), "", ""));
            return result;
        }
    }

    /**
     * 构造履约单据行数据
     */
    private PerformBillEntryInfo getPerformBillEntryInfo(BigDecimal direction, DynamicObject billEntry) {
        // The entry's parent is the bill header, whose primary key becomes the order id.
        Long orderId = (Long) ((DynamicObject) billEntry.getParent()).getPkValue();
        Long orderEntryId = (Long) billEntry.getPkValue();
        int seq = billEntry.getInt("seq");
        // 一行的价税合计（乘以方向）
        BigDecimal amountAndtax = billEntry.getBigDecimal("amountandtax").multiply(direction);
        //订单行含税单价；
        BigDecimal priceAndtax = billEntry.getBigDecimal("priceandtax");
        // 校验、反写使用的字段，负差异时，BaseQty是一负数，乘以方向后，使用的是正数。如果BaseQty自带负号的乘-1就变成正数了，
        BigDecimal baseqty = billEntry.getBigDecimal("baseqty").multiply(direction);
        // Amount and base quantity are multiplied by direction, while the unit price is not. With
        // direction -1, amountandtax 113 and baseqty 10 become -113 and -10, and priceandtax 11.3
        // stays 11.3.
        return new PerformBillEntryInfo(orderId, orderEntryId, seq, amountAndtax, priceAndtax, baseqty);
    }

    /**
     * 构造合同单据行数据
     */
    private ContractEntryInfo getContractEntryInfo(DynamicObject conEntry) {
        // Takes the entry's price, its baseqty and its running orderbaseqty, the same field that
        // doWriteBack adds to.
        Long conEntryId = (Long) conEntry.getPkValue();
        int conSeq = conEntry.getInt("seq");
        BigDecimal priceAndTax = conEntry.getBigDecimal("priceandtax");
        BigDecimal baseQty = conEntry.getBigDecimal("baseqty");
        BigDecimal orderBaseQty = conEntry.getBigDecimal("orderbaseqty");
        return new ContractEntryInfo(conEntryId, conSeq, priceAndTax, baseQty, orderBaseQty);
    }

    /**
     * 构造合同单据单头数据
     */
    private ContractInfo getContractInfo(DynamicObject contract) {
        // orderallamount is the running header total that doWriteBack adjusts, and the validator
        // compares it with totalallamount.
        String dimension = contract.getString("type.excutecontrol");
        BigDecimal orderAllAmount = contract.getBigDecimal("orderallamount");
        BigDecimal totalAllAmount = contract.getBigDecimal("totalallamount");
        Long contractId = (Long) contract.getPkValue();
        String billno = contract.getString("billno");
        return new ContractInfo(billno, contractId, totalAllAmount, orderAllAmount, dimension);
    }

    /**
     * 履约单据src 关联上游源单.反写上游源单的标识，合同id,合同行id,
     */
    private void doWriteBack(
            DynamicObject[] bills,
            Map<Long, DynamicObject> contMap,
            BigDecimal direction,
            String operate
    ) {
        try (TraceSpan span = Tracer.create("ContractPerformImpl", "doWriteBack")) {
            long t1 = System.currentTimeMillis();
            // writeBackContEntry gathers every linked contract entry id, even for lines later
            // skipped because the contract isn't loaded. Each contract gets this set in contClose.
            // The entry map below is built with toMap, which throws if two loaded contracts share
            // an entry id.
            Set<Long> writeBackContEntry = new HashSet<>(16);
            // 1.汇总所有合同的合同行
            Map<Long, DynamicObject> conEntryMap = contMap.values().stream().flatMap(c -> c.getDynamicObjectCollection("billentry").stream()).collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item));
            //2.根据org获取组织的启用时间
            Map<String, Date> orgEnableTime = ContPerformCtrlHelper.getPerformOrgEnableTime(contMap.values());
            // 采购订单反审核时，获取单据的审核日期
            String formId = bills[0].getDataEntityType().getName();
            // auditDateMap is filled only for a pm_purorderbill unaudit. In every other case
            // auditTime is null and the write always happens.
            Map<Object, Date> auditDateMap = new HashMap<>();
            if ("pm_purorderbill".equals(formId) && "unaudit".equals(operate)) {
                auditDateMap = getAuditDate(bills, formId);
            }
            for (DynamicObject data : bills) {
                Date auditTime = auditDateMap.get(data.getPkValue());
                DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    // A zero contract or contract entry id marks a bill line with no contract
                    // link.
                    long conmbillid = entry.getLong("conbillid");
                    long conbillentryid = entry.getLong("conbillentryid");
                    // 没有合同id跳过
                    if (conbillentryid == 0 || conmbillid == 0) continue;
                    writeBackContEntry.add(conbillentryid);
                    DynamicObject cont = contMap.get(conmbillid);
                    DynamicObject conbillentry = conEntryMap.get(conbillentryid);
                    // The entry id has already been recorded, but lines whose contract or entry
                    // isn't loaded change nothing.
                    if (cont == null || conbillentry == null) continue;
                    // Enable times are keyed by the contract org's id as a string.
                    Date enableTime = orgEnableTime.get(String.valueOf(cont.getLong("org.id")));
                    // 单据审核时间不晚于组织启用时间时，不反写结转数量和金额
                    boolean isWrite = true;
                    // The write is suppressed when the org was enabled at or after the bill's last
                    // audit. A bill audited before enabling is thus left out of the carried
                    // totals.
                    if (enableTime != null && auditTime != null && enableTime.compareTo(auditTime) >= 0) {
                        isWrite = false;
                    }
                    //合同结转二定义字段（采购订单未结数量 = 合同物料的采购订单结转数量）（反写数量）
                    BigDecimal orderBaseQty = entry.getBigDecimal("baseqty");
                    BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
                    BigDecimal initOrderBaseQty = (BigDecimal) conbillentry.get("orderbaseqty");
                    BigDecimal wbBaseQty = orderBaseQty.multiply(direction);
                    // Example: orderbaseqty 20, line baseqty 5 and direction -1 give wbBaseQty -5
                    // and contOrderBaseQty 15. The sum is computed even when isWrite is false,
                    // because the orderqty conversion uses it.
                    BigDecimal contOrderBaseQty = initOrderBaseQty.add(wbBaseQty);
                    if (isWrite) conbillentry.set("orderbaseqty", contOrderBaseQty);
                    //合同结转二定义字段（采购订单未结金额 = 合同的采购订单结转金额）(反写金额)
                    BigDecimal initAmount = cont.getBigDecimal("orderallamount");
                    BigDecimal wbAmount = amountandtax.multiply(direction);
                    // Example: orderallamount 1000, amountandtax 226 and direction 1 give 1226.
                    // Each line adds onto the value the previous line set on the same contract.
                    BigDecimal amt = initAmount.add(wbAmount);
                    if (isWrite) cont.set("orderallamount", amt);
                    //同步反写数量
                    Long materialId = 0L;
                    //订单的物料可能为空
                    if (entry.getDynamicObject("material") != null) {
                        // materialId stays 0 for lines without material and is passed to the unit
                        // conversion as 0.
                        materialId = entry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                    }
                    // Converts the new base-unit total into the contract entry's own unit, using
                    // that entry's baseunit and unit.
                    BigDecimal orderQty = ContPerformCtrlHelper.getDesQtyConv(
                            materialId,
                            conbillentry.getDynamicObject("baseunit"),
                            contOrderBaseQty,
                            conbillentry.getDynamicObject("unit")
                    );
                    if (isWrite) conbillentry.set("orderqty", orderQty);
                    //同步 已申购数量   已申购数量 += 采购订单（原始单据）数量
                    if (!(formId.equals("pm_xpurorderbill") || formId.equals("pm_xspurorderbill"))) continue;
                    if (!"conm_purcontract".equals(entry.getString("srcbillentity"))) continue;
                    BigDecimal initJoinOrderBaseQty = (BigDecimal) conbillentry.get("joinorderbaseqty");
                    BigDecimal joinOrderBaseQty = initJoinOrderBaseQty.add(wbBaseQty);
                    // Unlike orderbaseqty, this update is not gated by isWrite. It adds the same
                    // signed wbBaseQty.
                    conbillentry.set("joinorderbaseqty", joinOrderBaseQty);
                    BigDecimal joinOrderQty = ContPerformCtrlHelper.getDesQtyConv(materialId,
                            conbillentry.getDynamicObject("baseunit"),
                            joinOrderBaseQty,
                            conbillentry.getDynamicObject("unit"));
                    // The joined base total is converted to the entry's unit the same way orderqty
                    // is.
                    conbillentry.set("joinorderqty", joinOrderQty);
                }
            }
            // 反写过后，检测合同是否结束
            DynamicObject[] array = contMap.entrySet().stream().map(item -> item.getValue()).collect(Collectors.toList()).toArray(new DynamicObject[]{});
            // The close check runs on each contract after all lines are applied, so it sees the
            // final totals.
            for (DynamicObject cont : array) {
                ContPerformCtrlHelper.contClose(cont, writeBackContEntry);
            }
            // One save call for all loaded contracts, including those no line changed.
            SaveServiceHelper.save(array);
            long t2 = System.currentTimeMillis();
            logger.info("反写耗时：" + (t2 - t1));
        }
    }

    /// 获取上次实际审核的日期
    private Map<Object, Date> getAuditDate(DynamicObject[] bills, String formId) {
        //在新事务中查询单据的审核日期
        Map<Object, Date> auditDateMap = new HashMap<>();
        // The load runs in a new transaction of its own rather than inside the caller's, and reads
        // the audit date as last stored.
        try (TXHandle tx = TX.requiresNew()) {
            Set<Object> ids = new HashSet<>(bills.length);
            for (DynamicObject data : bills) {
                ids.add(data.getPkValue());
            }
            // Only auditdate is loaded. Keys match data.getPkValue(), so a bill not found simply
            // yields a null audit time.
            DynamicObject[] orderBills = BusinessDataServiceHelper.load(
                    formId,
                    "auditdate",
                    new QFilter[]{
                            new QFilter("id", "in", ids)
                    }
            );
            for (DynamicObject orderBill : orderBills) {
                auditDateMap.put(orderBill.getPkValue(), orderBill.getDate("auditdate"));
            }
        }
        logger.info(JSON.toJSONString(auditDateMap));
        return auditDateMap;
    }

    /**
     * 重新组装差异数据
     * 只处理采购订单变更单,其他单据不用处理,直接返回源数据
     */
    private DynamicObject[] reCalcDiffData(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return bills;
        }
        // The first bill's form decides for the whole array. Every form other than the two
        // change-bill forms is returned as the same array.
        String performFormId = bills[0].getDataEntityType().getName();
        if (!(performFormId.equals("pm_xpurorderbill") || performFormId.equals("pm_xspurorderbill"))) {
            return bills;
        }
        // 源单字段
        String sourceId = "";
        // The header field holding the source pm_purorderbill id differs between the two
        // change-bill forms.
        if ("pm_xpurorderbill".equals(performFormId)) {
            sourceId = "sourceid";
        } else if ("pm_xspurorderbill".equals(performFormId)) {
            sourceId = "sourcebillid";
        }
        HashSet<Long> srcbillids = new HashSet<>();
        for (DynamicObject bill : bills) {
            srcbillids.add(bill.getLong(sourceId));
        }
        // Sources load with pm_purorderbill's own field list, so they carry the same contract and
        // amount fields as the bills.
        String fields = String.join(",", getFields("pm_purorderbill"));
        Map<Object, DynamicObject> srcBills = BusinessDataServiceHelper.loadFromCache(
                "pm_purorderbill",
                fields,
                new QFilter[]{
                        new QFilter("id", "in", srcbillids.toArray())
                });
        HashMap<Object, Map<Object, DynamicObject>> srcEntryMap = new HashMap<>();
        // For each source bill, only entries with a contract entry id are kept, keyed by entry
        // primary key for the difference calculation.
        for (Map.Entry<Object, DynamicObject> billMap : srcBills.entrySet()) {
            Object key = billMap.getKey();
            DynamicObject bill = billMap.getValue();
            //过滤合同行为空
            Map<Object, DynamicObject> billentry = bill
                    .getDynamicObjectCollection("billentry")
                    .stream()
                    .filter(item -> item.getLong("conbillentryid") != 0)
                    .collect(
                            Collectors.toMap(DataEntityBase::getPkValue, entry -> entry)
                    );
            srcEntryMap.put(key, billentry);
        }
        //克隆数据，原始数据不做更改
        DynamicObject[] cloneBills = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            if (srcBills.isEmpty()) continue;
            DynamicObject bill = bills[i];
            DynamicObject cloneBill = (DynamicObject) new CloneUtils(false, false).clone(bill.getDataEntityType(), bill);
            // The helper gets the clone and the entries of that clone's own source bill. The
            // lookup yields null when the source wasn't loaded.
            ContPerformCtrlHelper.reCalculateDifferenceData(cloneBill, srcEntryMap.get(bill.getLong(sourceId)));
            cloneBills[i] = cloneBill;
        }
        return cloneBills;
    }

    /**
     * 组装校验和反写需要的字段
     */
    private List<String> getFields(String entityKey) {
        // For change-bill forms, the change and source fields are added, and then entityKey
        // becomes pm_purorderbill, so the record rules of the source form supply the rest.
        List<String> selectors = new ArrayList<>(16);
        if (entityKey.equals("pm_xpurorderbill") || entityKey.equals("pm_xspurorderbill")) {
            selectors.add("billentry.entrychangetype");
            selectors.add("version");
            if (entityKey.equals("pm_xpurorderbill")) {
                selectors.add("sourceid");
                selectors.add("billentry.sourceentryid");
            } else {
                selectors.add("sourcebillid");
                selectors.add("billentry.entrysrcid");
                selectors.add("changebillno");
            }
            entityKey = "pm_purorderbill";
        }
        // Every non-empty performfield from the mapping entries of rules whose performbill number
        // equals entityKey is added.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
                "conm_recordrule",
                new QFilter[]{
                        new QFilter("performbill.number", "=", entityKey)
                });
        for (DynamicObject recordrule : cache.values()) {
            DynamicObjectCollection mappingentity = recordrule.getDynamicObjectCollection("mappingentity");
            for (DynamicObject entry : mappingentity) {
                String performfield = entry.getString("performfield");
                if (StringUtils.isNotEmpty(performfield)) {
                    selectors.add(performfield);
                }
            }
        }
        // 合同相关的
        selectors.add("billentry.conbillnumber");
        // Contract link fields read when grouping by contract and in doWriteBack, and by the
        // conbillentryid filter in reCalcDiffData.
        selectors.add("billentry.conbillrownum");
        selectors.add("billentry.conbillid");
        selectors.add("billentry.conbillentryid");
        // 校验用的字段
        selectors.add("billstatus");
        // Fields for status filtering, validation and write-back follow. The list is not
        // deduplicated, so a field that a rule also maps appears twice.
        selectors.add("billno");
        selectors.add("org");
        selectors.add("totalamount");
        selectors.add("totaltaxamount");
        selectors.add("totalallamount");
        selectors.add("billentry.material");
        selectors.add("billentry.conbillentity");
        selectors.add("billentry.srcbillentity");
        selectors.add("billentry.seq");
        selectors.add("billentry.amount");
        selectors.add("billentry.taxamount");
        selectors.add("billentry.amountandtax");
        selectors.add("billentry.baseqty");
        selectors.add("billentry.ispresent");
        selectors.add("billentry.priceandtax");
        return selectors;
    }
}
