/*
 * Checks the order rows linked to one contract against the limits selected by the dimension, and
 * returns one OperateErrorInfo per failed check. Amount runs across the whole contract: it starts
 * from the amount already ordered and adds every linked row's amount. Quantity runs per contract
 * row, starting from that row's ordered base quantity. Price is compared row by row. An empty list
 * means the orders pass.
 */
package kd.scmc.conm.business.service.performctrl.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractEntryInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractInfo;
import kd.scmc.conm.business.pojo.performctrl.PerformBillEntryInfo;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 采购订单履行校验：按合同类型的执行控制方式，校验累计下单金额不超合同价税合计、
 * 每行累计下单基本数量不超合同行基本数量、订单含税单价不超合同行含税单价
 */
public class PurOrderPerformValidator implements IPerformDataValidator {

    @Override
    public List<OperateErrorInfo> execute(ContractInfo contractInfo, String operateKey, String dimension) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        // Amount is controlled for AMOUNT, AMOUNT_QTY and AMOUNT_QTY_PRICE.
        boolean ctrlAmount = ExcuteControlEnum.AMOUNT.getValue().equals(dimension)
                || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(dimension)
                || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(dimension);
        // Quantity is controlled for QTY, AMOUNT_QTY and AMOUNT_QTY_PRICE.
        boolean ctrlQty = ExcuteControlEnum.QTY.getValue().equals(dimension)
                || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(dimension)
                || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(dimension);
        // Price is controlled only for AMOUNT_QTY_PRICE. A dimension that matches none of these,
        // including null, turns off all three checks and yields an empty list.
        boolean ctrlPrice = ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(dimension);
        String billNo = contractInfo.getBillno();

        // The running amount starts from what the contract has already ordered and is not reset
        // between contract rows.
        BigDecimal orderAmount = contractInfo.getOrderAllAmount();
        // The set holds each order once, in first-seen order, so an order with several rows gets
        // only one amount error.
        Set<Long> orderIds = new LinkedHashSet<>();
        for (ContractEntryInfo entryInfo : contractInfo.getContractEntryInfos()) {
            // The running quantity restarts for each contract row, at that row's already ordered
            // base quantity.
            BigDecimal orderBaseQty = entryInfo.getOrderBaseQty();
            for (PerformBillEntryInfo billEntry : entryInfo.getPerformBillInfos()) {
                orderAmount = orderAmount.add(billEntry.getAmountAndTax());
                orderBaseQty = orderBaseQty.add(billEntry.getBaseQty());
                orderIds.add(billEntry.getOrderId());
                // The check is strictly greater, so an order price equal to the contract row's
                // price passes.
                if (ctrlPrice && billEntry.getPriceAndTax().compareTo(entryInfo.getPriceAndTax()) > 0) {
                    // The message placeholders are, in order, the order row number, the contract
                    // number and the contract row number.
                    errors.add(new OperateErrorInfo(billEntry.getOrderId(), String.format(ResManager.loadKDString(
                            "第%1$s行含税单价超出合同%2$s第%3$s行的含税单价。", "PurOrderPerformValidator_0",
                            "scmc-conm-business"), billEntry.getSeq(), billNo, entryInfo.getConSeq())));
                }
            }
            // When the row's total exceeds its base quantity, every linked order row on that
            // contract row gets an error, not only the row that crossed the limit. For example,
            // with a base quantity of 10, 6 already ordered and a new row of 5, the total is 11,
            // which exceeds 10.
            if (ctrlQty && orderBaseQty.compareTo(entryInfo.getBaseQty()) > 0) {
                for (PerformBillEntryInfo billEntry : entryInfo.getPerformBillInfos()) {
                    errors.add(new OperateErrorInfo(billEntry.getOrderId(), String.format(ResManager.loadKDString(
                            "第%1$s行累计下单数量超出合同%2$s第%3$s行的基本数量。", "PurOrderPerformValidator_1",
                            "scmc-conm-business"), billEntry.getSeq(), billNo, entryInfo.getConSeq())));
                }
            }
        }
        // For example, with a total of 2000, 600 already ordered and a new order of 1200, the sum
        // is 1800 and passes; a new order of 1500 gives 2100 and raises one error for each order.
        if (ctrlAmount && orderAmount.compareTo(contractInfo.getTotalAllAmount()) > 0) {
            for (Long orderId : orderIds) {
                errors.add(new OperateErrorInfo(orderId, String.format(ResManager.loadKDString(
                        "累计下单金额超出合同%s的价税合计。", "PurOrderPerformValidator_2", "scmc-conm-business"),
                        billNo)));
            }
        }
        return errors;
    }
}
