/*
 * Builds registration records for execution bills against the contracts their entry rows
 * reference, using the scheme attached to each contract's type and the rule in that scheme for the
 * bill's entity. recordScheme is the entry point. It first requires a code rule for conm_porecord,
 * and it swaps change bills for their source purchase orders. It then calls checkRecordScheme,
 * which groups entry rows under a "rectype-recmode" key, then the bill id, then the contract id.
 * It also fills recordMap (contract id to rule) and seqMap (bill-entry key to row position).
 * Inside one transaction, deleteScheme removes a bill's earlier records, and addAndSubRecordScheme
 * or subScheme merge each bill's contract groups into one record through generateRecordObject and
 * save it. Schemes and rules are cached in per-call maps, and NULL_DYNAMIC_OBJECT marks contracts
 * that have no usable scheme or rule.
 */
package kd.scmc.conm.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.conm.utils.CommonUtils;

/**
 * 执行单据登记规则工具类
 */
public class RecordRuleHelper {

    /**
     * The class only has static members, so the private constructor stops it from being
     * instantiated.
     */
    private RecordRuleHelper() {
    }

    private static final Log LOG = LogFactory.getLog(RecordRuleHelper.class);

    /**
     * Shared marker for "no scheme" or "no rule", stored in recordMap and returned by getScheme.
     * Callers recognise it because its entity type is null, and they skip the contract.
     */
    private static final DynamicObject NULL_DYNAMIC_OBJECT = new DynamicObject();

    /**
     * 按合同登记方案登记执行单据
     *
     * @param bills  执行单据
     * @param option 操作形式变量
     */
    public static void recordScheme(DynamicObject[] bills, String option) {
        // A null or empty array only logs and returns, so no code rule lookup, load or transaction
        // happens.
        if (bills == null || bills.length == 0) {
            LOG.info("Contract Perform Record，perform bill's number is zero");
            return;
        }

        // The code rule check runs before any grouping or deleting, so a missing rule fails the
        // whole call and leaves existing records untouched.
        List<CodeRuleInfo> codeRuleInfos = new CodeRuleServiceHelper().getAllCodeRuleByEntity("conm_porecord");
        if (codeRuleInfos == null || codeRuleInfos.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("未开启采购订单登记单编码规则，不予登记。", "RecordRuleHelper_2",
                    "scmc-conm-business"));
        }
        // recordMap maps a contract id to its rule, or to the marker. seqMap maps "billId-entryId"
        // to the row's 1-based position in its bill. checkRecordScheme fills both, and generation
        // reads them later.
        Map<Long, DynamicObject> recordMap = new HashMap<>();
        Map<Object, Integer> seqMap = new HashMap<>();
        // 根据单据形态组装登记规则所需数据
        String billName = bills[0].getDynamicObjectType()
                .getName();
        // The keys are "rectype-recmode", then bill id, then contract id. The value is a clone of
        // the bill that carries only that contract's entry rows.
        Map<String, Map<Long, Map<Long, DynamicObject>>> billMaps;
        // 变更单取源采购订单进行登记
        if ("pm_xpurorderbill".equals(billName) || "pm_xspurorderbill".equals(billName)){
            // Change bills are registered only for the active and bizvalid options. Any other
            // option returns before anything is loaded.
            if(!"active".equals(option) && !"bizvalid".equals(option)){
                return;
            }
            Object[]  srcIds;
            // The two change bill entities keep the source order id in different fields: sourceid
            // on pm_xpurorderbill and sourcebillid on pm_xspurorderbill.
            if("pm_xpurorderbill".equals(billName)){
                srcIds = Arrays.stream(bills)
                        .map(bill->bill.getLong("sourceid")).toArray();
            }else {
                srcIds = Arrays.stream(bills)
                        .map(bill->bill.getLong("sourcebillid")).toArray();
            }
            // The source orders are loaded in full with the pm_purorderbill type, so their
            // billentry rows and contract fields are available for grouping.
            DynamicObject[] srcBills = BusinessDataServiceHelper
                    .load(srcIds, BusinessDataServiceHelper
                            .newDynamicObject("pm_purorderbill").getDynamicObjectType());
            // With isChangeBill true, the rule's option table is bypassed and every group lands
            // under "A-A", which means delete and then rebuild positive records.
            billMaps = checkRecordScheme(srcBills, recordMap, seqMap, option,true);
        }else {
            // For ordinary bills, the key comes from the rule's option row whose optionkey equals
            // option. Groups with no matching row are left out.
            billMaps = checkRecordScheme(bills, recordMap, seqMap, option,false);
        }
        // All deletes and saves for every key run inside this one transaction, so a failure in any
        // key undoes the earlier ones too.
        TXHandle tx = TX.required();
        // Holds "recordEntityName-billId" strings across all keys, so each bill's old records are
        // deleted at most once per call.
        Set<String> deleted = new HashSet<>();
        try {
            // 登记方案的事务控制
            billMaps.forEach((type, billMap) -> {
                // Keys are always built as "rectype-recmode". When the first part is A, the bill's
                // old records are deleted and then rebuilt. Mode A adds positive records and mode
                // B adds negated ones. C and D only delete. When the first part is B, the old
                // records are only deleted. Deleting first means a repeated run replaces the
                // records instead of duplicating them. Each bill's old records are deleted only
                // once per call, so a later key keeps what an earlier key saved.
                String[] typeArr = type.split("-");
                if ("A".equals(typeArr[0])) {
                    deleteScheme(recordMap, billMap, deleted);
                    // The second part of the key picks the rebuild: A saves positive copies and B
                    // saves negated ones. C, D and unknown values add nothing after the delete.
                    switch (typeArr[1]) {
                        case "A":
                            addAndSubRecordScheme(recordMap, seqMap, billMap);
                            break;
                        case "B":
                            subScheme(recordMap, seqMap, billMap);
                            break;
                        case "C":
                            break;
                        case "D":
                            break;
                        default:
                    }
                } else if ("B".equals(typeArr[0])) {
                    deleteScheme(recordMap, billMap, deleted);
                }
            });
        } catch (Exception e) {
            // Marks the transaction for rollback before it closes, then rethrows the exception so
            // the caller sees the failure.
            tx.markRollback();
            LOG.error("Contract Perform Record，some thing wrong was happend :" + e.getMessage());
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 循环传递过来的执行单据
     * <p>
     * 根据 订单的执行部分：执行单据ID、订单ID、合同ID、单据类型获取登记单据
     * <p>
     * 根据 登记单据：id获取登记方案、登记单据Map
     *
     * @param bills         执行单据
     * @param recordMap     登记单据Map，key：合同ID，value：登记单据
     * @param seqMap        订单序列ID Map，key 执行单据ID-执行单据分录ID，value：执行单据分录序列
     * @param option        操作形式
     * @param isChangeBill  是否变更单
     * @return 登记来源映射
     */
    private static Map<String, Map<Long, Map<Long, DynamicObject>>> checkRecordScheme(DynamicObject[] bills,
                                                                                      Map<Long, DynamicObject> recordMap, Map<Object, Integer> seqMap, String option,boolean isChangeBill) {
        // The result keyed by "rectype-recmode" is filled by splitOrder and returned to
        // recordScheme.
        Map<String, Map<Long, Map<Long, DynamicObject>>> billMap = new HashMap<>();
        // Caches keyed by type pk for schemes, and by "typePk-rulePk" for rules, so each is loaded
        // once per call however many contracts share it.
        Map<Object, DynamicObject> typeSchemeMap = new HashMap<>();
        Map<Object, DynamicObject> ruleMap = new HashMap<>();
        // Maps a contract id to its type. It is filled by one batched load per contract entity,
        // not one load per row.
        Map<Long, DynamicObject> contTypeMap = new HashMap<>(16);
        // 根据合同Entity分类，获取所有合同的id
        Map<String, Set<Long>> contEntityMap = new HashMap<>(16);
        // The first pass only collects contract ids, grouped by contract entity name. Rows whose
        // entity is not a sales or purchase contract collect under a null key, which the load loop
        // below skips.
        for (DynamicObject bill : bills) {
            // 订单分录
            DynamicObjectCollection poEntries = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : poEntries) {
                String contEntity = checkConmEntity(entry);
                Long contID = entry.getLong("conbillid");
                // Starts a new id set the first time an entity is seen, and otherwise adds to the
                // existing one. Duplicate contract ids collapse because the value is a set.
                if (contEntityMap == null || contEntityMap.get(contEntity) == null || contEntityMap.get(contEntity)
                        .size() == 0) {
                    Set<Long> contIds = new HashSet<>(1);
                    contIds.add(contID);
                    contEntityMap.put(contEntity, contIds);
                } else {
                    contEntityMap.get(contEntity)
                            .add(contID);
                }
            }
        }
        // 批量获取合同的类型
        for (Map.Entry<String, Set<Long>> contEntity : contEntityMap.entrySet()) {
            if (!StringUtils.isEmpty(contEntity.getKey())) {
                // Loads every contract of one entity with a single "in" filter. Only the type
                // reference is used afterwards.
                DynamicObject[] contObjs = BusinessDataServiceHelper.load(contEntity.getKey(),
                        "billno,type,id,billentry.lineno",
                        new QFilter[]{new QFilter("id", "in", contEntity.getValue())}
                );
                for (DynamicObject cont : contObjs) {
                    Long contId = cont.getLong("id");
                    DynamicObject type = cont.getDynamicObject("type");
                    contTypeMap.put(contId, type);
                }
            }
        }

        // The second pass works per bill. Rows with a zero contract id or zero contract entry id
        // are dropped, and the rest are grouped by contract id.
        for (DynamicObject bill : bills) {
            // 订单分录
            DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billentry");
            // 根据当前合同id分组分录
            Map<Long, List<DynamicObject>> billEntryMap = billEntries.stream()
                    .filter(
                            billEntry -> billEntry.getLong("conbillid") != 0L && billEntry.getLong("conbillentryid") != 0L)
                    .collect(Collectors.groupingBy(billEntry -> billEntry.getLong("conbillid")));

            billEntryMap.forEach((conBillId, entries) -> {
                // 获取当前合同的entity
                String conmEntity = checkConmEntity(entries.get(0));
                if (CommonUtils.isNull(conmEntity)) {
                    return;
                }
                // A contract already resolved earlier in this call, including to the marker,
                // reuses its entry. A contract whose scheme had no matching rule stays absent, so
                // it is looked up again for the next bill.
                DynamicObject recordRule = recordMap.get(conBillId);
                if (recordRule == null) {
                    // The type is null when the contract was not loaded. getScheme then catches
                    // the resulting exception and returns the marker.
                    DynamicObject type = contTypeMap.get(conBillId);
                    DynamicObject scheme = getScheme(conBillId, type, typeSchemeMap);

                    recordRule = getRecordRule(recordMap, ruleMap, bill.getDynamicObjectType()
                            .getName(), conBillId, type, scheme);
                }

                // A null or marker rule means the contract has no enabled scheme or matching rule,
                // and its rows are not registered.
                if (recordRule != null && recordRule.getDataEntityType() != null) {
                    if(isChangeBill){
                        splitOrder(seqMap, billMap, bill, billEntries, conBillId, entries,"A","A");
                    }else {
                        // Only the first option row whose optionkey equals option is used, and its
                        // rectype and recmode become the group's key.
                        Optional.ofNullable(recordRule.getDynamicObjectCollection("optionentity"))
                                .flatMap(optionEntity -> optionEntity.stream()
                                        .filter(op -> op.get("optionkey")
                                                .equals(option))
                                        .findFirst())
                                .ifPresent(op -> splitOrder(seqMap, billMap, bill, billEntries, conBillId, entries,
                                        op.getString("rectype"), op.getString("recmode")));
                    }
                }
            });
        }
        return billMap;
    }

    /**
     * 获取合同的登记方案
     *
     * @param conBillId    当前合同分录中的合同ID
     * @param type         执行单据行的合同类型
     * @param typeSchemeMap 合同登记方案 key为合同类型，value：方案
     */
    private static DynamicObject getScheme(Long conBillId, DynamicObject type,
                                           Map<Object, DynamicObject> typeSchemeMap) {
        // Returns the cached scheme for the type when there is one. Otherwise it loads the full
        // scheme by the pk of the type's scheme reference and caches it.
        DynamicObject scheme;
        try {
            // Any exception here, from a null type or a null scheme reference, leads to the catch
            // block. The marker is not cached, so the next contract of the same type tries again.
            if (typeSchemeMap.get(type.getPkValue()) == null) {
                scheme = type.getDynamicObject("scheme");
                scheme = BusinessDataServiceHelper.loadFromCache(new Object[]{scheme.getPkValue()},
                        scheme.getDynamicObjectType()
                                .getName())
                        .get(scheme.getPkValue());
                typeSchemeMap.put(type.getPkValue(), scheme);
            } else {
                scheme = typeSchemeMap.get(type.getPkValue());
            }
        } catch (Exception e) {
            // 方案为空直接跳过
            scheme = NULL_DYNAMIC_OBJECT;
            // The log line adds the contract id and the exception message to the localized "no
            // scheme" text.
            LOG.info(ResManager.loadKDString("当前合同无方案。", "RecordRuleHelper_0",
                    "scmc-conm-business") + conBillId + e.getMessage());
        }

        return scheme;
    }
    /**
     * 获取当前合同当前单据的登记规则
     *
     * @param recordMap    key:当前合同id value:当前合同登记方案中执行单据对应的登记规则
     * @param ruleMap      key：合同类型id-登记规则id value:当前合同登记方案中执行单据对应的登记规则
     * @param srcBillName  当前执行单据number
     * @param conBillId    当前合同id
     * @param type         当前合同类型
     * @param scheme       当前合同类型对应登记方案
     * @return 当前合同当前单据的登记规则
     */
    private static DynamicObject getRecordRule(Map<Long, DynamicObject> recordMap, Map<Object, DynamicObject> ruleMap,
                                               String srcBillName, Long conBillId, DynamicObject type, DynamicObject scheme) {

        // A marker or disabled scheme stores the marker for the contract, so later bills with the
        // same contract skip the lookup.
        if (scheme.getDataEntityType() == null || !scheme.getBoolean("enable")) {
            // 跳出当前合同
            recordMap.put(conBillId, NULL_DYNAMIC_OBJECT);
            return recordMap.get(conBillId);
        }
        // 获取当前合同类型执行单据登记规则
        Optional.ofNullable(scheme.getDynamicObjectCollection(
                "entryentity"))
                .flatMap(entryEntity -> entryEntity.stream()
                        .filter(entry -> entry.getBoolean("enabled")
                                && srcBillName.equals(
                                entry.getDynamicObject("performbill")
                                        .get("number"))

                        )
                        .findFirst())
                .ifPresent(entry -> {
                    // Takes the first enabled scheme row whose performbill number equals the
                    // bill's entity name. The rule reference is then swapped for the full cached
                    // rule.
                    DynamicObject recordRule = entry.getDynamicObject("recordrule");
                    // The cache key joins the type pk and the rule pk. For example, type 10 with
                    // rule 7 gives "10-7", so contracts of the same type that share a rule reuse
                    // one loaded object.
                    if (ruleMap.get(type.getPkValue()
                            .toString() + "-" + recordRule.getPkValue()) == null) {
                        recordRule = BusinessDataServiceHelper.loadFromCache(new Object[]{recordRule.getPkValue()},
                                        recordRule.getDynamicObjectType()
                                                .getName())
                                .get(recordRule.getPkValue());
                        ruleMap.put(type.getPkValue()
                                .toString() + "-" + recordRule.getPkValue(), recordRule);

                    } else {
                        recordRule = ruleMap.get(type.getPkValue()
                                .toString() + "-" + recordRule.getPkValue());
                    }
                    recordMap.put(conBillId, recordRule);
                });

        // Returns null when no scheme row matched, because nothing was put for this contract.
        return recordMap.get(conBillId);
    }


    /**
     * Reduces the row's contract entity number to one of two base names by prefix. Any number
     * starting with conm_purcontract returns conm_purcontract. A missing entity, an empty number
     * or any other prefix returns null.
     */
    public static String checkConmEntity(DynamicObject billEntry) {
        DynamicObject conmEntity = billEntry.getDynamicObject("conbillentity");
        if (conmEntity != null) {
            String number = conmEntity.getString("number");
            if (!CommonUtils.isNull(number)) {
                if (number.startsWith("conm_salcontract")) {
                    return "conm_salcontract";
                } else if (number.startsWith("conm_purcontract")) {
                    return "conm_purcontract";
                }
            }
        }
        return null;
    }

    /**
     * @param seqMap     执行单据分录对应的顺序
     * @param billMap    key：登记类型-登记方式，value：key：执行单据id value：key：合同id
     *                   value：分组后的执行单据
     * @param bill       当前执行单据
     * @param billEntries 当前执行单据的分录
     * @param conBillId  合同分录合同id
     * @param entries    当前执行单据中当前合同id的执行单据分录
     * @param recType    登记类型
     * @param recMode    登记方式
     */
    private static void splitOrder(Map<Object, Integer> seqMap,
                                   Map<String, Map<Long, Map<Long, DynamicObject>>> billMap, DynamicObject bill, DynamicObjectCollection billEntries, Long conBillId, List<DynamicObject> entries, String recType, String recMode) {
        //克隆一个执行单据实体
        DynamicObject targetBill = (DynamicObject) new CloneUtils(false, false).clone(bill.getDataEntityType(), bill);
        // The new collection holds only this contract's rows. It replaces billentry on the clone
        // at the step below, so the clone represents this contract's share of the bill.
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        dynamicCollection.addAll(entries);
        // Records each grouped row's 1-based position in the full entry list. For rows [e1, e2,
        // e3] with the group holding only e3, the index reaches 3 at e3, so seqMap gets
        // "billId-e3" to 3. generateRecordObject uses this when reading seq fails.
        entries.forEach(entry -> {
            AtomicInteger index = new AtomicInteger(0);
            billEntries.forEach(srcBillEntry -> {
                // Both pks are cast to long before the comparison, so rows match by numeric id.
                if ((long) entry.getPkValue() == (long) srcBillEntry.getPkValue()) {
                    seqMap.put(bill.getPkValue() + "-" + entry.getPkValue(), index.incrementAndGet());
                } else {
                    index.incrementAndGet();
                }
            });
        });
        targetBill.set("billentry", dynamicCollection);
        //key为当前合同id，value为当前执行单据中当前合同id对应的执行单据分录数据
        Map<Long, DynamicObject> billByContract = new HashMap<>();
        billByContract.put(conBillId, targetBill);
        // The key is rectype and recmode joined by "-", matching the split in recordScheme.
        // Further contracts of the same bill under the same key are added to that bill's existing
        // inner map.
        Map<Long, Map<Long, DynamicObject>> map = billMap.computeIfAbsent(recType + "-" + recMode,
                key -> new HashMap<>());
        if (map.get(targetBill.getLong("id")) == null) {
            map.put(targetBill.getLong("id"), billByContract);
        } else {
            map.get(targetBill.getLong("id"))
                    .putAll(billByContract);
        }


    }

    /**
     * Works like addAndSubRecordScheme, but the quantities and amounts on every row are negated
     * before saving.
     */
    private static void subScheme(Map<Long, DynamicObject> recordMap, Map<Object, Integer> seqMap,
                                 Map<Long, Map<Long, DynamicObject>> billMap) {
        List<DynamicObject> addList = new ArrayList<>();
        billMap.forEach((pk, conmBillMaps) -> {
            //合并当前执行单据下面的所有合同分组，返回一张登记单据
            Optional.ofNullable(mergeRecordObject(recordMap, seqMap, conmBillMaps))
                    .ifPresent(
                            recordObject -> {
                                //重新排序分录行
                                orderEntryByConmNo(recordObject);
                                // After sorting, seq is renumbered from 0 in the new row order.
                                AtomicInteger seq = new AtomicInteger(0);
                                recordObject.getDynamicObjectCollection("entryentity")
                                        .forEach(entry -> {
                                            entry.set("seq", seq.getAndIncrement());
                                            setEntryQtyAndAmount(entry);
                                        });

                                addList.add(recordObject);
                            });
        });
        // Every bill's record is saved in one call, inside the transaction opened by recordScheme.
        saveRecord(addList);
    }

    /**
     * 将登记单据分录的数量和金额取反
     *
     * @param entry        登记单据分录
     */
    private static void setEntryQtyAndAmount(DynamicObject entry) {
        // The entry is passed as both target and source, so its own values are negated in place.
        negateEntry(entry, entry);
    }

    /**
     * @param recordMap key:当前合同id value:当前合同登记方案中执行单据对应的登记规则
     * @param seqMap     key:执行单据-执行单据分录id value:序号
     * @param billMap    key：执行单据id value：key：合同id value：当前执行单据中当前合同id对应的执行单据分录数据
     */
    private static void addAndSubRecordScheme(Map<Long, DynamicObject> recordMap, Map<Object, Integer> seqMap,
                                              Map<Long, Map<Long, DynamicObject>> billMap) {
        // Builds one record per bill id by merging that bill's contract groups, then saves them
        // together.
        List<DynamicObject> addList = new ArrayList<>();
        LOG.info("Contract Perform bill ids:" + StringUtils.join(billMap.keySet(), " ; "));
        billMap.forEach((pk, conmBillMaps) -> {
            LOG.info("Contract Perform Record-ContractId:" + StringUtils.join(conmBillMaps.keySet(), " ; "));
            //合并当前执行单据下面的所有合同分组，返回一张登记单据
            DynamicObject recordObject = mergeRecordObject(recordMap, seqMap, conmBillMaps);

            // mergeRecordObject returns null only when the bill has no contract groups, and such
            // bills add nothing.
            if (recordObject != null) {
                Optional.ofNullable(recordObject)
                        .ifPresent(r -> {
                            //重新排序分录行
                            orderEntryByConmNo(r);
                            // Rows are renumbered from 0 after sorting, so merged contract groups
                            // get one continuous sequence.
                            AtomicInteger seq = new AtomicInteger(0);
                            r.getDynamicObjectCollection("entryentity")
                                    .forEach(entry -> entry.set("seq", seq.getAndIncrement()));

                            addList.add(r);
                        });

            }
        });
        saveRecord(addList);
    }

    private static void saveRecord(List<DynamicObject> list) {
        // An empty list skips the save call altogether.
        if (!list.isEmpty()) {
            LOG.info("Contract Perform Record,record bill's number：" + list.size());
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 合并当前执行单据下面的所有合同分组，返回一张登记单据
     *
     * @param recordMap       当前合同id对应的登记规则
     * @param seqMap          订单行对应的序号
     * @param conmBillMaps key：合同id value：当前执行单据中当前合同id对应的执行单据分录数据
     */
    private static DynamicObject mergeRecordObject(Map<Long, DynamicObject> recordMap, Map<Object, Integer> seqMap,
                                                   Map<Long, DynamicObject> conmBillMaps) {
        // The first contract group is generated with isGenerate true, which sets the header, base
        // fields and bill number. Later groups contribute only their entryentity rows. Their
        // header values, totals included, are dropped.
        DynamicObject recordObject = null;
        for (Map.Entry<Long, DynamicObject> entry : conmBillMaps.entrySet()) {
            DynamicObject bill = entry.getValue();
            // Each contract's own rule from recordMap drives the mapping for its rows.
            DynamicObject tempRecordObject = generateRecordObject(recordMap.get(entry.getKey()), seqMap, bill,
                    recordObject == null);
            if (recordObject == null) {
                recordObject = tempRecordObject;
            } else {
                recordObject.getDynamicObjectCollection("entryentity")
                        .addAll(tempRecordObject.getDynamicObjectCollection("entryentity"));
            }
        }
        return recordObject;
    }

    private static void orderEntryByConmNo(DynamicObject recordObject) {
        // Orders rows by srcbillentryseq parsed as an int, which restores the bill's row order
        // after contract groups were appended one after another. For example, a row with seq 3
        // from the first contract sorts after a row with seq 1 from the second. A non-numeric
        // value throws NumberFormatException, which rolls the transaction back.
        recordObject.getDynamicObjectCollection("entryentity")
                .sort(Comparator.comparingInt(d -> Integer.parseInt(d.getString("srcbillentryseq"))));
    }

    private static void deleteScheme(Map<Long, DynamicObject> recordMap, Map<Long, Map<Long, DynamicObject>> billMap,
                                     Set<String> deleted) {
        // deleteMap collects pks per record entity name. entityTypeMap keeps the EntityType needed
        // by each delete call.
        Map<String, List<Object>> deleteMap = new HashMap<>();
        Map<String, EntityType> entityTypeMap = new HashMap<>();
        // Every record of the rule's record entity whose entry points at this bill id is
        // collected, whatever contract it was made for. Keys are grouped per entity so there is
        // one delete call per entity. A bill already cleared for that entity in this call, by
        // another key, is skipped.
        billMap.forEach((pk, values) -> {
            values.forEach((conBillId, bill) -> {
                // The rule's recordbill number picks the record entity to search, so contracts
                // whose rules use different record entities are searched separately.
                DynamicObject recordRule = recordMap.get(conBillId);
                //获取登记单据
                EntityType recordBillType = MetadataServiceHelper.getDataEntityType(recordRule.getDynamicObject("recordbill")
                        .getString("number"));
                // The add fails when this entity and bill pair has already been queued, whether by
                // this key or an earlier one.
                if (!deleted.add(recordBillType.getName() + "-" + pk)) {
                    return;
                }
                // Finds records with any entryentity row whose srcbillid equals the bill id.
                Optional.ofNullable(BusinessDataServiceHelper.load(recordBillType.getName(), "",
                                new QFilter[]{new QFilter("entryentity.srcbillid", "=", pk)}))
                        .ifPresent(deleteBills -> {
                            // When nothing matches, nothing is queued for this pair.
                            if (deleteBills.length > 0) {
                                List<Object> pks = Arrays.stream(deleteBills)
                                        .map(DataEntityBase::getPkValue)
                                        .collect(Collectors.toList());

                                setDeleteRecordScheme(deleteMap, entityTypeMap, recordBillType, pks);

                            }
                        });
            });
        });
        LOG.info("Contract Perform Record，delete record bill：" + JSON.toJSONString(deleteMap));
        // Runs one delete call per record entity over all the pks gathered for it.
        deleteMap.forEach((entityName, deleteBills) ->
                DeleteServiceHelper.delete(entityTypeMap.get(entityName), deleteBills.toArray()));
    }

    private static void setDeleteRecordScheme(Map<String, List<Object>> deleteMap,
                                              Map<String, EntityType> entityTypeMap,
                                              EntityType recordBillType, List<Object> pks) {
        // The first time an entity is seen, this stores a copy of the pk list and its type. Later
        // calls append to that list.
        if (deleteMap.get(recordBillType.getName()) == null) {
            deleteMap.put(recordBillType.getName(), new ArrayList<>(pks));
            entityTypeMap.put(recordBillType.getName(), recordBillType);
        } else {
            deleteMap.get(recordBillType.getName())
                    .addAll(pks);
        }
    }

    /**
     * Writes the negated source values of amount, taxamount, amountandtax, baseqty and qty into
     * the target entry.
     */
    private static void negateEntry(DynamicObject entry, DynamicObject srcEntry) {
        entry.set("amount", srcEntry.getBigDecimal("amount")
                .negate());
        entry.set("taxamount", srcEntry.getBigDecimal("taxamount")
                .negate());
        entry.set("amountandtax", srcEntry.getBigDecimal("amountandtax")
                .negate());
        entry.set("baseqty", srcEntry.getBigDecimal("baseqty")
                .negate());
        entry.set("qty", srcEntry.getBigDecimal("qty")
                .negate());
    }

    /**
     * 生成一条登记单据
     *
     * @param recordRule 登记规则
     * @param seqMap     执行单据分录对应顺序
     * @param bill       执行单据
     * @param isGenerate 是否为合并中的第一条执行单据
     * @return 登记单据
     */
    private static DynamicObject generateRecordObject(DynamicObject recordRule, Map<Object, Integer> seqMap,
                                                      DynamicObject bill, boolean isGenerate) {

        // 获取登记规则生成对应登记单据单据体
        DynamicObject recordBill = recordRule.getDynamicObject("recordbill");
        // The rule's recordbill number names the record entity to build. Its child entity types
        // are collected once and used to find the target for each mapping row.
        EntityType recordBillType = MetadataServiceHelper.getDataEntityType(recordBill.getString("number"));
        // 获取登记单据所有单据体
        List<EntityType> recordBillEntryEntities = getChildEntities(recordBillType);
        DynamicObject target = new DynamicObject(recordBillType);

        // Mapping rows with an empty performfield are skipped. The fields of each remaining row
        // are split on "." into an entity part and a field part.
        Optional.ofNullable(recordRule.getDynamicObjectCollection("mappingentity"))
                .ifPresent(mappingEntity -> mappingEntity.stream()
                        .filter(entity -> !CommonUtils.isNull(entity.getString("performfield")))
                        .forEach(entity -> {
                            String[] recordField = entity.getString("recordfield")
                                    .split("\\.");
                            String[] recordFieldName = entity.getString("recordfieldname")
                                    .split("\\.");
                            String[] performField = entity.getString("performfield")
                                    .split("\\.");
                            // A recordfieldname whose first part equals the localized header label
                            // marks a header field. Any other value is treated as an entry field.
                            if (ResManager.loadKDString("单据头", "RecordRuleHelper_1",
                                    "scmc-conm-business")
                                    .equals(recordFieldName[0])) {
                                // Header fields are copied only when building the first group,
                                // except the three total fields, which are copied for every group.
                                // The full recordfield string is used as the property name.
                                if (isGenerate || "totalamount".equals(performField[0])
                                        || "totaltaxamount".equals(performField[0])
                                        || "totalallamount".equals(performField[0])) {
                                    target.set(entity.getString("recordfield"), bill.get(performField[0]));
                                }
                            } else {
                                // 字段标识
                                recordBillEntryEntities.stream()
                                        .filter(entry -> entry.getName()
                                                .equals(recordField[0]))
                                        .findFirst()
                                        .ifPresent(entry -> {
                                            // Only entities whose class is exactly EntryType are
                                            // filled, so subclasses of EntryType found by
                                            // getChildEntities are passed over.
                                            if (entry.getClass() == EntryType.class) {
                                                // 取出值填充到单据
                                                DynamicObjectCollection newEntry = target.getDynamicObjectCollection(
                                                        entry.getName());
                                                DynamicObjectCollection billEntries = bill.getDynamicObjectCollection(
                                                        "billentry");
                                                // Rows are created only by the first mapping that
                                                // reaches this entry entity: one row per bill row,
                                                // with contract and source links. Later mappings
                                                // fill these same rows.
                                                if (newEntry.isEmpty()) {
                                                    billEntries.forEach(item -> {
                                                        DynamicObject newRow = newEntry.addNew();
                                                        newRow.set("contractnum", item.getString("conbillnumber"));
                                                        newRow.set("contlineno", item.getString("conbillrownum"));
                                                        newRow.set("contractid", item.getLong("conbillid"));
                                                        newRow.set("contractentryid", item.getLong("conbillentryid"));
                                                        newRow.set("srcbillentity", bill.getDataEntityType()
                                                                .getName());
                                                        newRow.set("srcbillid", bill.getPkValue());
                                                        newRow.set("srcbillnumber", bill.getString("billno"));
                                                        newRow.set("srcbillentryid", item.getPkValue());
                                                        // The source row's seq, stored as text, is what
                                                        // orderEntryByConmNo later parses for sorting.
                                                        newRow.set("srcbillentryseq", item.getString("seq"));
                                                    });

                                                }
                                                // Row i matches bill row i because the rows were
                                                // created from billEntries in the same order.
                                                for (int i = 0; i < newEntry.size(); i++) {
                                                    DynamicObject row = newEntry.get(i);
                                                    // A one-part performfield is a bill header field,
                                                    // and its value is copied into every row.
                                                    if (performField.length == 1) {
                                                        row.set(recordField[recordField.length - 1],
                                                                bill.get(performField[0]));
                                                    } else {
                                                        DynamicObject billEntry = billEntries.get(i);
                                                        Object value;
                                                        // When reading seq from the bill row throws, the
                                                        // value falls back to the 1-based position that
                                                        // splitOrder recorded under "billId-entryId".
                                                        if ("seq".equals(performField[performField.length - 1])) {
                                                            try {
                                                                value = billEntry.get(
                                                                        performField[performField.length - 1]);
                                                            } catch (Exception e) {
                                                                value = seqMap.get(bill.getPkValue() + "-"
                                                                        + billEntry.getPkValue());
                                                                LOG.error(e.getMessage());
                                                            }
                                                        } else {

                                                            value = billEntry.get(
                                                                    performField[performField.length - 1]);
                                                        }
                                                        row.set(recordField[recordField.length - 1], value);
                                                    }
                                                }
                                            }

                                        });
                            }

                        }));
        // Only the first record of a merge gets the times, users, status C and a bill number. This
        // step requires org to have been set by a header mapping, because the number is requested
        // with the org pk.
        if (isGenerate) {
            // 生成基础字段信息
            Date date = new Date();
            target.set("createtime", date);
            target.set("auditdate", date);
            target.set("modifytime", date);
            target.set("biztime", date);
            long currentUserId = UserServiceHelper.getCurrentUserId();
            target.set("creator", currentUserId);
            target.set("modifier", currentUserId);
            target.set("auditor", currentUserId);
            target.set("billstatus", BillStatus.C.name());
            target.set("billno", CodeRuleServiceHelper.getNumber(recordBillType.getName(), target,
                    target.getDynamicObject("org")
                            .getPkValue()
                            .toString()));
        }

        return target;
    }

    // 递归获取单据的所有子实体类型
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        // Walks the properties depth first. Each collection whose item type is an EntityType is
        // added, followed by its own child entities. A header with entry E that holds subentry S
        // gives [E, S].
        List<EntityType> childEntities = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType) collProp.getItemType();
                    childEntities.add(childEntity);
                    childEntities.addAll(getChildEntities(childEntity));
                }
            }
        }
        return childEntities;
    }


}
