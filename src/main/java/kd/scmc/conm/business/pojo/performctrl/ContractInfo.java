/*
 * Holds the header figures of one contract for performance validation and the contract rows to
 * check. PurOrderPerformValidator starts from orderAllAmount, adds every linked order row's
 * amount, and compares the sum with totalAllAmount. Its error messages use billno.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 合同履行校验数据：合同单头
 */
public class ContractInfo {

    /**
     * Appears in the validator's error messages to name the contract.
     */
    private final String billno;

    private final Long contractId;

    /** 价税合计 */
    private final BigDecimal totalAllAmount;

    /** 已下单金额 */
    private final BigDecimal orderAllAmount;

    /** 执行控制方式 */
    private final String demension;

    /**
     * Filled only through addContractEntryInfo, and exposed as the same list by the getter.
     */
    private final List<ContractEntryInfo> contractEntryInfos = new ArrayList<>();

    public ContractInfo(String billno, Long contractId, BigDecimal totalAllAmount, BigDecimal orderAllAmount,
            String demension) {
        this.billno = billno;
        this.contractId = contractId;
        this.totalAllAmount = totalAllAmount;
        this.orderAllAmount = orderAllAmount;
        this.demension = demension;
    }

    public void addContractEntryInfo(ContractEntryInfo contractEntryInfo) {
        contractEntryInfos.add(contractEntryInfo);
    }

    public String getBillno() {
        return billno;
    }

    public Long getContractId() {
        return contractId;
    }

    public BigDecimal getTotalAllAmount() {
        return totalAllAmount;
    }

    public BigDecimal getOrderAllAmount() {
        return orderAllAmount;
    }

    public String getDemension() {
        return demension;
    }

    public List<ContractEntryInfo> getContractEntryInfos() {
        return contractEntryInfos;
    }
}
