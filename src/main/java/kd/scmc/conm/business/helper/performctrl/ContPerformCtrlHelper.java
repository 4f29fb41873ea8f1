/*
 * Decides whether purchase-order operations trigger contract checks or write-back, and supplies
 * the pieces that write-back uses: a +1/-1 direction per operation, distributed locks per
 * contract, row and header closing of contracts, grouping of order entries by contract and
 * contract row, unit conversion, and difference amounts for change bills. Contract ids come from
 * getContractIds, whose entity-keyed map feeds getEnableCtrlContract, which keeps only contracts
 * whose org passes getPerformCtlOrgs. Locks returned by getLocks belong to the caller, who must
 * release them with unLocks. contClose reads fields loaded in getEnableCtrlContract and expects
 * each row's orderbaseqty to be already updated.
 */
package kd.scmc.conm.business.helper.performctrl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.consts.ContractPerformConst;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * Description 合同履行反写公共方法
 * <br>
 */
@SuppressWarnings({"unused", "RedundantIfStatement", "WeakerAccess"})
public class ContPerformCtrlHelper {

    // Every member is static, so the constructor is private and the class is never instantiated.
    private ContPerformCtrlHelper() {

    }

    /**
     * 创建logger
     */
    private static final Log logger = LogFactory.getLog(ContPerformCtrlHelper.class);

    /**
     * Description 是否执行校验
     * <br>
     *
     * @param performFormId 合同标识
     * @param operateKey    操作
     * @return boolean
     */
    public static boolean isCheck(String performFormId, String operateKey) {
        // The checks run in sequence and a later match overwrites an earlier one, so their order
        // decides the result. For example, "pm_purorderbill" with "submit" gives true, while
        // "pm_purrefundapplybill" gives false for every key. A null form id throws
        // NullPointerException because equals is called on it.
        boolean isCheck = false;
        if (performFormId.equals("pm_purorderbill") && (operateKey.equals("submit")
                || operateKey.equals("audit"))) {
            // 采购订单触发条件
            isCheck = true;
        }
        if (performFormId.equals("pm_purrefundapplybill")) {
            // 采购退货申请单不反写合同
            isCheck = false;
        }
        if ((performFormId.equals("pm_xpurorderbill") || performFormId.equals("pm_xspurorderbill"))
                && (operateKey.equals("submit")
                || operateKey.equals("audit")
                || operateKey.equals("bizchange")
                || operateKey.equals("bizvalid")
                || operateKey.equals("active"))) {
            // 供应链订单触发条件
            isCheck = true;
        }
        return isCheck;
    }

    /**
     * Description 是否执行反写
     * <br>
     *
     * @param performFormId 合同标识
     * @param operateKey    操作
     * @return boolean
     */
    public static boolean isWriteBack(String performFormId, String operateKey) {
        // Unlike isCheck, "pm_purorderbill" writes back on the two test status-convert keys and on
        // audit/unaudit but not on submit. The supply-chain orders write back only on bizchange,
        // bizvalid and active, not on submit or audit.
        boolean isWB = false;
        if (performFormId.equals("pm_purorderbill") && (operateKey.equals("test-statusconvert")
                || operateKey.equals("test-unstatusconvert")
                || operateKey.equals("audit")
                || operateKey.equals("unaudit"))) {
            // 采购订单触发条件
            isWB = true;
        }
        if (performFormId.equals("pm_purrefundapplybill")) {
            // 采购退货申请单不反写合同
            isWB = false;
        }
        if ((performFormId.equals("pm_xpurorderbill") || performFormId.equals("pm_xspurorderbill"))
                && (operateKey.equals("bizchange")
                || operateKey.equals("bizvalid")
                || operateKey.equals("active"))) {
            // 供应链订单触发条件
            isWB = true;
        }
        return isWB;
    }

    /**
     * 获取累计方向 [提交+1 ],[撤销-1]
     *
     * @param operateKey
     * @return
     */
    public static BigDecimal getDirection(String operateKey) {
        // The default is ONE, so any key not listed counts as +1. For example, "unaudit" gives -1
        // and "save" gives +1.
        BigDecimal direction = BigDecimal.ONE;
        if (operateKey.equals("submit") || operateKey.equals("test-statusconvert")
                || operateKey.equals("audit")
                || operateKey.equals("bizchange")
                || operateKey.equals("bizvalid")
                || operateKey.equals("active")) {
            // 提交+1 || 审核+1
            direction = BigDecimal.ONE;
        } else if (operateKey.equals("unsubmit") || operateKey.equals("test-unstatusconvert")
                || operateKey.equals("unaudit")) {
            // 撤销-1 || 反审核-1
            direction = new BigDecimal("-1");
        }
        return direction;
    }

    /**
     * Description 获取合同锁
     * <br>
     *
     * @param contKey       合同Id
     * @param performFormId 履行单据类型
     * @return java.util.List<DLock>
     */
    public static List<DLock> getLocks(Set<Long> contKey, String performFormId) {
        List<DLock> locks = new ArrayList<>();
        // Both supply-chain order form ids are mapped to "pm_purorderbill". All three form ids
        // then build the same lock name, such as "scmc/conm/pm_purorderbill/100" for contract 100,
        // and so contend for the same lock.
        if (performFormId.equals("pm_xpurorderbill") || performFormId.equals("pm_xspurorderbill")) {
            performFormId = "pm_purorderbill";
        }
        // createLock can fail after it has already taken some locks; those locks are left in the
        // locks list.
        Boolean tryLock = createLock(contKey, performFormId, locks);
        // 如果有未获取到的锁释放已经获取到得锁
        if (!tryLock) {
            // 释放同时获取到的锁
            unLocks(locks);
            throw new KDBizException(ResManager.loadKDString("并发冲突，反写“合同”申请互斥锁失败，请稍后再试。",
                    "ContPerformCtrlHelper_0", "scmc-conm-business"));
        }
        return locks;
    }

    /**
     * Description 加上锁
     * <br>
     *
     * @param contKey       合同Id
     * @param performFormId 履行单据类型
     * @param locks         当前已添加的锁
     * @return boolean 是否加锁成功
     */
    public static Boolean createLock(Set<Long> contKey, String performFormId, List<DLock> locks) {
        boolean isSuccess = true;
        // An empty id set takes no locks and reports success.
        for (Long contId : contKey) {
            DLock lock = DLock.createReentrant(String.format("scmc/conm/%s/%s", performFormId, contId));
            // The class monitor lets only one thread in this JVM attempt a lock at a time. Each
            // attempt waits up to the tryLock timeout of 1000 while the monitor is held.
            synchronized (ContPerformCtrlHelper.class) {
                if (lock.tryLock(1000)) {
                    locks.add(lock);
                } else {
                    isSuccess = false;
                    // The first lock that cannot be taken stops the loop, so no later ids are
                    // attempted.
                    break;
                }
            }
        }
        return isSuccess;
    }

    /**
     * Description 批量释放锁
     * <br>
     *
     * @param locks 锁集合
     * @return void
     */
    public static void unLocks(List<DLock> locks) {
        // Unlocks the locks in list order. This is used both on success and after a partial
        // failure in getLocks.
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * Description 关闭采购订单所关联的合同
     * <br>
     *
     * @param contract
     * @return void
     */
    public static void contClose(DynamicObject contract, Set<Long> writeBackContEntry) {
        // The control type of the contract's type decides the outcome; for any other control type
        // the contract is not changed at all.
        String ctrl = contract.getString("type.excutecontrol");
        // 只有金额数量单价、金额数量、数量控制时才考虑关闭
        if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(ctrl)
                || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(ctrl)
                || ExcuteControlEnum.QTY.getValue().equals(ctrl)) {
            DynamicObjectCollection contEntrys = contract.getDynamicObjectCollection("billentry");
            // 更新合同，判断是否要更新合同行明细行关闭
            boolean billclose = true;
            // Rows in writeBackContEntry are recomputed, and other rows are only read. If
            // writeBackContEntry is null, no row is recomputed and the header follows the existing
            // row statuses.
            for (DynamicObject entry : contEntrys) {
                if(writeBackContEntry!=null &&  writeBackContEntry.contains(entry.getPkValue())){
                    // Example: baseqty 10 with orderbaseqty 10 or 12 closes the row, and
                    // orderbaseqty 8 reopens it. A row with baseqty 0 is always set to unclosed.
                    if(entry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO)!=0
                            && entry.getBigDecimal("orderbaseqty").compareTo(entry.getBigDecimal("baseqty")) >= 0){
                        // 本次反写的分录，基本数量不为0且累计订货基本数量>=基本数量时，该行关闭
                        entry.set("rowclosestatus", BizCloseStatusEnum.CLOSE.getValue());
                    }else{
                        // 否则未关闭
                        entry.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                        // A single open row, recomputed or existing, keeps the whole contract
                        // open.
                        billclose = false;
                    }
                }else if(BizCloseStatusEnum.UNCLOSE.getValue().equals(entry.getString("rowclosestatus"))){
                    // 非本次反写的分录，且为未关闭
                    billclose = false;
                }
            }
            // 如果明细都是关闭，则关闭合同
            if (billclose) {
                //更新合同单头信息
                contract.set("closestatus", BizCloseStatusEnum.CLOSE.getValue());
                // A closed header records the administrator constant as closer and the current
                // time as the close date.
                contract.set("closer", ContractPerformConst.ADMINISTRATORID);
                contract.set("closedate", new Date());
            } else {
                // 单据打开
                contract.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                // Reopening clears the closer and the close date, so they stay consistent with the
                // status.
                contract.set("closer", null);
                contract.set("closedate", null);
            }
        }
    }

    /**
     * 根据合同信息分组采购订单
     * group[con1:[conentry1:List<orderentry>,conentry2:List<orderentry>],con2:[conentry3:List<orderentry>,conentry4:List<orderentry>]]
     *
     * @param bills
     * @return
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> groupBillsByConInfo(DynamicObject[] bills) {
        // 1.根据合同id分组
        Map<Long, List<DynamicObject>> id_entrys = Arrays.stream(bills)
                .flatMap(a -> a.getDynamicObjectCollection("billentry").stream())
                .collect(Collectors.groupingBy(a -> a.getLong("conbillid")));
        // Entries from all bills are merged before grouping, so order entries from different bills
        // that reference the same contract row end up in one list. Example: two bills each with an
        // entry for contract 100, row 5, give {100:{5:[e1,e2]}}.
        Map<Long, Map<Long, List<DynamicObject>>> billentryMap = new HashMap<>(id_entrys.size());

        // 2.再根据合同行进行分组
        for (Map.Entry<Long, List<DynamicObject>> entry : id_entrys.entrySet()) {
            Long contId = entry.getKey();
            List<DynamicObject> entryValue = entry.getValue();
            Map<Long, List<DynamicObject>> conentryid_entry = entryValue.stream()
                    .collect(Collectors.groupingBy(a -> a.getLong("conbillentryid")));
            billentryMap.put(contId, conentryid_entry);
        }
        return billentryMap;
    }

    /**
     * 根据目标转换单位，实现数量转换
     * 按目标单位的精度及舍入方式处理
     * @param materialId   物料主键
     * @param srcUnit 源单位
     * @param srcQty       源单位数量
     * @param desUnit 目标单位
     * @return
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Returns ZERO when any argument is null, when no conversion record exists, or when the
        // denominator is 0.
        BigDecimal desQty = BigDecimal.ZERO;
        if (materialId != null && srcUnit != null && desUnit != null && srcQty != null) {
            // With the same unit, srcQty is returned as it is, without rounding to the unit's
            // precision.
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                desQty = srcQty;
            } else {
                //转换目标数量 = 源数量 * 换算分子 / 换算分母
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
                if (muConv != null) {
                    // 换算分子
                    int numerator = muConv.getInt("numerator");
                    // 换算分母
                    int denominator = muConv.getInt("denominator");
                    if (denominator != 0) {
                        // 1、精度
                        int unitPrecision = desUnit.getInt("precision");
                        // 2、精度控制方式
                        int account = desUnit.getInt("precisionaccount");
                        // A precisionaccount of 2 rounds down, 3 rounds up, and any other value
                        // rounds half up. Example: srcQty 7, numerator 1, denominator 3 and
                        // precision 2 give 2.33 with half-up, or 2.34 with round-up.
                        int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                        if (account == 2) {
                            unitPrecisionType = BigDecimal.ROUND_DOWN;
                        } else if (account == 3) {
                            unitPrecisionType = BigDecimal.ROUND_UP;
                        }
                        desQty = srcQty.multiply(new BigDecimal(numerator))
                                .divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
                    }
                }
            }
        } else {
            desQty = BigDecimal.ZERO;
        }
        return desQty;
    }

    /**
     * 变更单差量计算：按原单分录计算分录金额、数量的差量，并汇总到单头金额
     *
     * @param bill          采购订单变更单|供应商采购订单变更单
     * @param srcBillEntrys key:源单分录id,value:源单分录
     */
    public static void reCalculateDifferenceData(DynamicObject bill, Map<Object, DynamicObject> srcBillEntrys) {
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;

        String billName = bill.getDynamicObjectType().getName();
        // The field holding the source entry id depends on the change-bill entity. Only the two
        // entity names checked here are given a field name.
        String srcEntryField = "";
        if ("pm_xpurorderbill".equals(billName)) {
            srcEntryField = "sourceentryid";
        } else if ("pm_xspurorderbill".equals(billName)) {
            srcEntryField = "entrysrcid";
        }

        // A null or empty source map leaves the entries untouched and sets all three header totals
        // to zero.
        if (srcBillEntrys != null && !srcBillEntrys.isEmpty()) {
            for (DynamicObject entry : billEntry) {
                String entryChangeType = entry.getString("entrychangetype");
                long srcEntryId = entry.getLong(srcEntryField);
                long conBillEntryId = entry.getLong("conbillentryid");
                // Only entries linked to both a contract row and a source entry are adjusted and
                // summed; all others are left out of the header totals.
                if (conBillEntryId != 0L && srcEntryId != 0L) {
                    switch (entryChangeType) {
                        // B：与原分录做差；C：取原分录负值
                        case "B":
                        case "C":
                            // srcEntryId is boxed to Long for the lookup, so the map keys must be
                            // Long to match. If no source entry is found, the entry is left
                            // unchanged and its full values are summed.
                            updateModifyEntry(entry, srcBillEntrys.get(srcEntryId), entryChangeType);
                            break;
                        default:
                            break;
                    }
                    // Entries of other change types keep their own amounts but are still added to
                    // the totals.
                    totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
                    totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));
                    totalAllAmount = totalAllAmount.add(entry.getBigDecimal("amountandtax"));
                }
            }
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);

        // The logged totals are read back from the bill, so they show what was actually set.
        logger.info(String.format(ResManager.loadKDString("合同履行-变更单差量计算，变更单id:%s ,单头.金额：%s ,单头.税额：%s ,单头.价税合计:%s", "", ""),
                bill.getPkValue(), bill.getBigDecimal("totalamount").toPlainString(),
                bill.getBigDecimal("totaltaxamount").toPlainString(), bill.getBigDecimal("totalallamount").toPlainString()));

        long endTime = System.currentTimeMillis();
        logger.info(ResManager.loadKDString("合同履行-变更单差量计算，耗时:", "", "") + (endTime - startTime) + "ms");
    }

    /**
     * 按原分录更新变更分录的金额、数量
     *
     * @param entry
     * @param srcEntry
     * @param entryChangeType
     */
    private static void updateModifyEntry(DynamicObject entry, DynamicObject srcEntry, String entryChangeType) {
        // A missing source entry leaves the change entry unchanged.
        if (srcEntry == null) {
            return;
        }
        // The source's srcbillentity is copied before any amounts are rewritten.
        entry.set("srcbillentity", srcEntry.getString("srcbillentity"));

        // The type equal to ChangeTypeEnum.CANCEL negates the source values, for example source
        // amount 100 becomes -100. Every other type stores the difference, for example 120 minus
        // 100 gives 20.
        if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
            // 金额、数量取原分录负值
            entry.set("amount", srcEntry.getBigDecimal("amount").negate());
            entry.set("taxamount", srcEntry.getBigDecimal("taxamount").negate());
            entry.set("amountandtax", srcEntry.getBigDecimal("amountandtax").negate());
            entry.set("baseqty", srcEntry.getBigDecimal("baseqty").negate());
            entry.set("qty", srcEntry.getBigDecimal("qty").negate());

        } else {
            // 修改  金额、数量做差值
            entry.set("amount", entry.getBigDecimal("amount").subtract(srcEntry.getBigDecimal("amount")));
            entry.set("taxamount", entry.getBigDecimal("taxamount").subtract(srcEntry.getBigDecimal("taxamount")));
            entry.set("amountandtax", entry.getBigDecimal("amountandtax").subtract(srcEntry.getBigDecimal("amountandtax")));
            entry.set("baseqty", entry.getBigDecimal("baseqty").subtract(srcEntry.getBigDecimal("baseqty")));
            entry.set("qty", entry.getBigDecimal("qty").subtract(srcEntry.getBigDecimal("qty")));
        }
    }

    /**
     * 根据合同id批量查询组织开启【合同履行-采购订单控制】的合同
     *
     * @param contIdMap
     * @return
     */
    public static Map<Long, DynamicObject> getEnableCtrlContract(Map<String, Set<Long>> contIdMap) {
        //创建统计节点
        try (TraceSpan span = Tracer.create("ContractPerformCtrlHelper", "getEnableCtrlContract")) {
            // The try-with-resources closes the trace span on every exit path, including
            // exceptions.
            long startTime = System.currentTimeMillis();
            // 1.查询合同
            List<DynamicObject> conts = new ArrayList<>();
            List<Long> allOrgs = new ArrayList<>();

            // Each contract entity is loaded separately with only the listed fields; contClose
            // relies on the type, row quantity and close-status fields loaded here.
            contIdMap.forEach((conmEntity, conmIdSet) -> {
                DynamicObject[] contracts = BusinessDataServiceHelper.load(conmEntity,
                        "billno,org, type.excutecontrol, totalamount, totaltaxamount, totalallamount, orderallamount,closer, closestatus,closedate,billentry.seq, billentry.material, billentry.unit, billentry.baseunit, billentry.qty, billentry.orderbaseqty, billentry.orderqty,billentry.joinorderbaseqty, billentry.joinorderqty, billentry.baseqty, billentry.priceandtax, billentry.lineno, billentry.rowclosestatus",
                        new QFilter[]{new QFilter("id", "in", conmIdSet)});
                for (DynamicObject contract : contracts) {
                    conts.add(contract);
                    // An org appears once per contract, so allOrgs can hold duplicates.
                    allOrgs.add((Long) contract.getDynamicObject("org").getPkValue());
                }
            });
            // 2.查找满足条件的业务单元
            Set<Long> ctlOrgs = getPerformCtlOrgs(allOrgs);
            // 3.去掉不满足条件的合同
            Map<Long, DynamicObject> contMap = conts.stream()
                    .filter(a -> ctlOrgs.contains(a.getDynamicObject("org").getPkValue()))
                    .collect(Collectors.toMap(b -> (Long) b.getPkValue(), b -> b));
            long endTime = System.currentTimeMillis();
            logger.info(ResManager.loadKDString("合同履行，查询开启订单控制的订单对应的合同，耗时:", "", "") + (endTime - startTime) + "ms");
            return contMap;
        }
    }

    /**
     * Description 获取对应的合同Id
     * <br>
     *
     * @param bills 采购订单
     * @return java.util.Map<java.lang.String, java.util.Set<java.lang.Long>> key:合同单据标识,value:合同id
     */
    public static Map<String, Set<Long>> getContractIds(DynamicObject[] bills) {
        // 1.查询采购订单分录对应的合同
        List<DynamicObject> entryList = Arrays.stream(bills)
                .map(bill -> bill.getDynamicObjectCollection("billentry"))
                .flatMap(billEntry -> billEntry.stream()
                        .filter(entry -> !CommonUtils.isNull(entry.getDynamicObject("conbillentity"))))
                .collect(Collectors.toList());

        // Entries whose conbillentity fails the CommonUtils.isNull check were filtered out above.
        // Each remaining entry adds its contract id under its contract entity number, and the Set
        // removes duplicates. Example: entries for contracts 100, 100 and 200 of entity X give
        // {X:[100,200]}.
        Map<String, Set<Long>> contIdMap = new HashMap<String, Set<Long>>(16);
        entryList.forEach(entry -> {
            // 获取动态单据类型，合同
            String conmEntity = entry.getDynamicObject("conbillentity").getString("number");

            Long conmBillId = entry.getLong("conbillid");
            if (contIdMap.get(conmEntity) == null) {
                Set<Long> conmIdSet = new HashSet<>();
                conmIdSet.add(conmBillId);
                contIdMap.put(conmEntity, conmIdSet);
            } else {
                contIdMap.get(conmEntity).add(conmBillId);
            }
        });
        // Logs the grouped ids as JSON.
        logger.info(ResManager.loadKDString("查询合同id：" + JSON.toJSONString(contIdMap), "", ""));
        return contIdMap;
    }

    /**
     * Description 查找开启了订单控制合同对应的采购订单组织
     * <br>
     *
     * @param allOrg
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getPerformCtlOrgs(List<Long> allOrg) {
        long startTime = System.currentTimeMillis();
        // Reads the "fpurorderctrl" parameter of app "conm", view type "15", for each org in the
        // list.
        Map<String, Object> purControlMap = AppParameterHelper.batchGetAppParameter("conm",
                "15", allOrg, "fpurorderctrl");
        // Only orgs whose value turns into the string "true" are kept. The keys are parsed with
        // Long.valueOf, so they must be numeric strings.
        Set<Long> controlOrg = purControlMap.entrySet().stream()
                .filter(e -> "true".equals(String.valueOf(e.getValue())))
                .map(org -> Long.valueOf(org.getKey())).collect(Collectors.toSet());
        logger.info(ResManager.loadKDString("合同履行，开启订单控制的组织 ：", "", "") + JSON.toJSONString(controlOrg));
        long endTime = System.currentTimeMillis();
        logger.info(ResManager.loadKDString("合同履行，查询开启控制的组织耗时:", "", "") + (endTime - startTime) + "ms");
        return controlOrg;
    }

    /**
     * Description 获取反写启用时间，（采购订单或变更单）的
     * <br>
     *
     * @param bills
     * @return java.util.Map<java.lang.String , java.util.Date>
     */
    public static Map<String, Date> getPerformOrgEnableTime(Collection<DynamicObject> bills) {
        // The org ids come from the bills, one per bill, so duplicates are possible.
        List<Long> allOrg = bills.stream().map(v -> v.getLong("org.id")).collect(Collectors.toList());
        String appId = BizAppServiceHelp.getAppIdByAppNumber("conm");
        AppParam appParam = new AppParam();
        // Uses the same app and view type "15" as getPerformCtlOrgs, with account book 0.
        appParam.setActBookId(0L);
        appParam.setAppId(appId);
        appParam.setViewType("15");
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, allOrg);
        Map<String, Date> enableDateMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> mapEntry : map.entrySet()) {
            String orgId = mapEntry.getKey();
            Map<String, Object> param = mapEntry.getValue();
            // A missing flag becomes the string "null" through String.valueOf, so that org is
            // excluded.
            String fpurOrderCtrl = String.valueOf(param.get("fpurorderctrl"));
            Date fenableTime = (Date) param.get("fenabletime");
            // Only orgs with order control switched on are put in the map, keyed by org id string.
            // The stored time is whatever "fenabletime" holds, which can be null.
            if ("true".equals(fpurOrderCtrl)) {
                enableDateMap.put(orgId, fenableTime);
            }
        }
        return enableDateMap;
    }

}
