/*
 * Review-status codes, each a one-letter string from getValue: inactive "A", not reviewed "B",
 * under review "C".
 */
package kd.scmc.conm.enums;

/**
 * 评审状态
 */
public enum BizReviewStatusEnum {
    /** 未启用 */
    INACTIVE("A"),
    /** 未评审 */
    UNREVIEW("B"),
    /** 评审中 */
    INREVIEW("C");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
