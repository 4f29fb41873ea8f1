/*
 * Execution-control modes as string codes: amount "A", quantity "B", amount and quantity "C",
 * amount, quantity and price "D".
 */
package kd.scmc.conm.enums;

/**
 * 执行控制方式
 */
public enum ExcuteControlEnum {
    /** 金额控制 */
    AMOUNT("A"),
    /** 数量控制 */
    QTY("B"),
    /** 金额数量控制 */
    AMOUNT_QTY("C"),
    /** 金额数量单价控制 */
    AMOUNT_QTY_PRICE("D");

    private final String value;

    ExcuteControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
