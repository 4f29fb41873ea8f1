/*
 * Holds one contract row's figures for performance validation, together with the order rows linked
 * to that contract row. ContractInfo groups these per contract. PurOrderPerformValidator adds each
 * linked row's base quantity to orderBaseQty and compares the sum with baseQty, and compares each
 * linked row's price with priceAndTax.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 合同履行校验数据：合同行及关联的履行单据行
 */
public class ContractEntryInfo {

    /**
     * The contract row's primary key.
     */
    private final Long conEntryId;

    /**
     * The contract row number that PurOrderPerformValidator puts into its error messages.
     */
    private final int conSeq;

    /** 含税单价 */
    private final BigDecimal priceAndTax;

    /** 基本数量 */
    private final BigDecimal baseQty;

    /** 已下单基本数量 */
    private final BigDecimal orderBaseQty;

    /**
     * Filled only through addPerformBillInfo, and the getter returns this same list, so changes
     * made through it are shared.
     */
    private final List<PerformBillEntryInfo> performBillInfos = new ArrayList<>();

    public ContractEntryInfo(Long conEntryId, int conSeq, BigDecimal priceAndTax, BigDecimal baseQty,
            BigDecimal orderBaseQty) {
        this.conEntryId = conEntryId;
        this.conSeq = conSeq;
        this.priceAndTax = priceAndTax;
        this.baseQty = baseQty;
        this.orderBaseQty = orderBaseQty;
    }

    public void addPerformBillInfo(PerformBillEntryInfo performBillInfo) {
        performBillInfos.add(performBillInfo);
    }

    public Long getConEntryId() {
        return conEntryId;
    }

    public int getConSeq() {
        return conSeq;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public BigDecimal getOrderBaseQty() {
        return orderBaseQty;
    }

    public List<PerformBillEntryInfo> getPerformBillInfos() {
        return performBillInfos;
    }
}
