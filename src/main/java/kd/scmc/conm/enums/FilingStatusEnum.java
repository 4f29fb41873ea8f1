/*
 * Filing-status codes: inactive "A" and not yet filed "B", exposed as strings through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 归档状态
 */
public enum FilingStatusEnum {
    /** 未启用 */
    INACTIVE("A"),
    /** 未归档 */
    UNFILED("B");

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
