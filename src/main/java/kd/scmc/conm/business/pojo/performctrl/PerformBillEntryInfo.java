/*
 * Holds one linked order row for performance validation. PurOrderPerformValidator adds
 * amountAndTax and baseQty to the contract's running totals, compares priceAndTax with the
 * contract row's price, and reports errors against orderId using seq.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;

/**
 * 合同履行校验数据：履行单据行，金额和数量已乘以操作方向
 */
public class PerformBillEntryInfo {

    /**
     * The order bill's primary key, which each OperateErrorInfo is raised against.
     */
    private final Long orderId;

    private final Long orderEntryId;

    /**
     * The order row number used in the validator's error messages.
     */
    private final int seq;

    /** 价税合计 */
    private final BigDecimal amountAndTax;

    /** 含税单价 */
    private final BigDecimal priceAndTax;

    /** 基本数量 */
    private final BigDecimal baseQty;

    public PerformBillEntryInfo(Long orderId, Long orderEntryId, int seq, BigDecimal amountAndTax,
            BigDecimal priceAndTax, BigDecimal baseQty) {
        this.orderId = orderId;
        this.orderEntryId = orderEntryId;
        this.seq = seq;
        this.amountAndTax = amountAndTax;
        this.priceAndTax = priceAndTax;
        this.baseQty = baseQty;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getOrderEntryId() {
        return orderEntryId;
    }

    public int getSeq() {
        return seq;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }
}
