/*
 * Row-level terminate-status codes; the single constant marks a row as not terminated and carries
 * "A".
 */
package kd.scmc.conm.enums;

/**
 * 行终止状态
 */
public enum BizRowTerminateStatusEnum {
    /** 未终止 */
    UNTERMINATE("A");

    private final String value;

    BizRowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
