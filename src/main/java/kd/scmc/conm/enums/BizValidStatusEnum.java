/*
 * Validity-status codes; the only constant, not yet effective, carries the string "A" from
 * getValue.
 */
package kd.scmc.conm.enums;

/**
 * 生效状态
 */
public enum BizValidStatusEnum {
    /** 未生效 */
    UNVALID("A");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
