/*
 * Confirm-status codes: inactive is "A" and awaiting confirmation is "B", exposed as strings
 * through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 确认状态
 */
public enum BizConfirmStatusEnum {
    /** 未启用 */
    INACTIVE("A"),
    /** 待确认 */
    UNCONFIRM("B");

    private final String value;

    BizConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
