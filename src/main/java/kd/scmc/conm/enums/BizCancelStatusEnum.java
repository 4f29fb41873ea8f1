/*
 * Cancel-status codes; the only constant, uncancelled, maps to the string "A" through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 作废状态
 */
public enum BizCancelStatusEnum {
    /** 未作废 */
    UNCANCEL("A");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
