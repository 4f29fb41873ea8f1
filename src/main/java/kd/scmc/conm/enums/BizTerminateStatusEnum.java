/*
 * Contract-level terminate-status codes; the single constant, not terminated, maps to the string
 * "A".
 */
package kd.scmc.conm.enums;

/**
 * 终止状态
 */
public enum BizTerminateStatusEnum {
    /** 未终止 */
    UNTERMINATE("A");

    private final String value;

    BizTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
