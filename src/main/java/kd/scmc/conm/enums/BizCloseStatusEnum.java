/*
 * Close-status codes: unclosed maps to "A" and closed to "B", each read back through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 关闭状态
 */
public enum BizCloseStatusEnum {
    /** 未关闭 */
    UNCLOSE("A"),
    /** 已关闭 */
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
