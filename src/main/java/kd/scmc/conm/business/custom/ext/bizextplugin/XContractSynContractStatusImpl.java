/*
 * When a framework contract is activated, this code recomputes the row and whole-bill close status
 * of the ordinary contracts it came from. It first indexes the framework rows (sourceInfos) by the
 * ordinary-contract row id they point to, and notes which ordinary contracts gained rows that have
 * no source row. It then walks each ordinary contract (dataEntities) whose type uses a
 * quantity-based execution control. Each matched row's status is set from its ordered quantity,
 * and the header close status, closer and close date are then set from those rows.
 */
package kd.scmc.conm.business.custom.ext.bizextplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.sdk.scmc.conm.extpoint.IXContractPlugin;

/**
 * 激活框架合同时,同步普遍合同的行关闭状态、整单关闭状态
 */
public class XContractSynContractStatusImpl  implements IXContractPlugin {

    private static final Log logger = LogFactory.getLog(XContractSynContractStatusImpl.class);

    @Override
    public boolean activeSynContractStatus(DynamicObject[] dataEntities, DynamicObject[] sourceInfos) {
        // Both arrays must be non-empty; otherwise nothing is modified and false is returned.
        if (dataEntities != null && dataEntities.length > 0 && sourceInfos !=null && sourceInfos.length>0) {
            // Keyed by ordinary-contract row pk (billentrysrcid); if two framework rows point at
            // the same row, the later one wins.
            Map<Long,DynamicObject> businessEntryMap = new HashMap<>(16);

            // 存在新增行的数据需要把普通合同的整单关闭状态设置为未关闭
            Set<Long> hasNewRowBill = new HashSet<>(16);
            for(DynamicObject businessInfo : sourceInfos){
                //框架合同行信息
                DynamicObjectCollection businessEntries = businessInfo.getDynamicObjectCollection("billentry");
                // A framework contract with no rows contributes nothing to either collection.
                if(businessEntries == null || businessEntries.isEmpty()){
                    continue;
                }
                for(DynamicObject businessEntry : businessEntries){
                    Long srcRowId = businessEntry.getLong("billentrysrcid");
                    // A null or zero source row id means the row was added in the framework
                    // contract, so it cannot be matched to an ordinary row.
                    if(srcRowId == null || srcRowId.equals(0L)){
                        // 新增行,源单id
                        Long srcBillId = businessInfo.getLong("sourcebillid");
                        // The owning ordinary contract is remembered so its header is kept open
                        // later; zero source bill ids are ignored.
                        if(srcBillId != null && !srcBillId.equals(0L)){
                            hasNewRowBill.add(srcBillId);
                        }
                        continue;
                    }
                    businessEntryMap.put(srcRowId,businessEntry);
                }
            }
            // 开始根据源单查询出来的普通合同明细，更新其行关闭状态.并修改单据上关闭状态
            for(DynamicObject bill : dataEntities){
                // 首先判断控制方式
                DynamicObject type = bill.getDynamicObject("type");
                // Only the three quantity-based control modes below touch status; bills with any
                // other mode are left unchanged.
                String contCtrl = type.getString("excutecontrol");

                //普通合同明细
                DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");

                if(ExcuteControlEnum.QTY.getValue().equals(contCtrl) || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl) ||
                        ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)){
                    // Starts closed; only a matched row that ends up unclosed flips it, and rows
                    // without a framework counterpart do not affect it.
                    boolean billClose = true;
                    // 获取到分录信息了
                    if(billEntry != null && !billEntry.isEmpty()){
                        int size = billEntry.size();
                        for(int i = 0; i < size; i++ ){
                            DynamicObject row = billEntry.get(i);

                            // 获取到新框架合同行信息
                            DynamicObject businessEntry = businessEntryMap.get((Long) row.getPkValue());
                            if(businessEntry !=null){
                                String changeType = businessEntry.getString("billentrychangetype");
                                // The row-cancel flag comes from the first framework entity's type
                                // name and applies to every row; cancelled rows sync only when it
                                // is true.
                                Boolean rowCancel = XContractHelper.isRowCancel(sourceInfos[0].getDataEntityType().getName());
                                // 选择变更时，取消行的时候不同步
                                if(!ChangeTypeEnum.CANCEL.getValue().equals(changeType) ||
                                        (ChangeTypeEnum.CANCEL.getValue().equals(changeType) && rowCancel)){
                                    // 框架合同行数量
                                    BigDecimal xBaseQty = businessEntry.getBigDecimal("baseqty");
                                    // 普通合同已下单量
                                    BigDecimal orderBaseQty = row.getBigDecimal("orderbaseqty");
                                    // 普通合同本次分摊量:这里只考虑全部下完的情况，不考虑赠送数量行关闭状态就不变了。
                                    BigDecimal baseQty = row.getBigDecimal("baseqty");

                                    // If any of the three quantities is null the row status is
                                    // kept and the header flag is unaffected.
                                    if(orderBaseQty != null && baseQty != null && xBaseQty != null){
                                        //设置行关闭状态
                                        //当已下单量>=框架合同行数量时,设置行关闭状态为关闭.
                                        if(orderBaseQty.compareTo(xBaseQty) >= 0){
                                            // Example: framework quantity 100, ordered 100 → 100 ≥
                                            // 100, row closed.
                                            row.set("rowclosestatus", BizCloseStatusEnum.CLOSE.getValue());
                                        }else{
                                            // 下单量 <  分摊量/框架行量,此时需要判断行关闭状态为非关闭，如果为未关闭则不处理，二次开发处理后数据为未关闭
                                            String rowCloseStatus = row.getString("rowclosestatus");
                                            // A row already unclosed stays unclosed and keeps the
                                            // header open, e.g. ordered 60 against framework 100.
                                            if(BizCloseStatusEnum.UNCLOSE.getValue().equals(rowCloseStatus)){
                                                row.set("rowclosestatus",BizCloseStatusEnum.UNCLOSE.getValue());
                                                billClose = false;
                                            }else {
                                                // 按已下单量与本次分摊量比较设置行关闭状态
                                                if(orderBaseQty.compareTo(baseQty) >= 0){
                                                    // Example: row not unclosed, ordered 60 ≥ allocated
                                                    // 50 → reopened and header kept open; with allocated
                                                    // 80 the row is closed instead.
                                                    row.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                                                    billClose = false;
                                                } else {
                                                    row.set("rowclosestatus", BizCloseStatusEnum.CLOSE.getValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 如果分录都为关闭且不存在新增行
                    if(billClose && !hasNewRowBill.contains( (Long) bill.getPkValue())){
                        // Header closes only when no matched row stayed open and the bill pk is
                        // not among bills with new rows; the current user and time are stamped.
                        bill.set("closestatus", BizCloseStatusEnum.CLOSE.getValue());
                        bill.set("closer", UserServiceHelper.getCurrentUserId());
                        bill.set("closedate", TimeServiceHelper.now());
                    } else {
                        // 否则设置为未关闭
                        bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                        // Reopening clears the closer and close date so they do not describe a
                        // closed state.
                        bill.set("closer", null);
                        bill.set("closedate", null);
                    }

                }
            }
            // True is returned even when no bill had a qualifying control mode.
            return true;
        }
        return false;
    }
}
