/*
 * Sign-status codes as one-letter strings from getValue: inactive "A", unsigned "B", signed "C",
 * upload finished "D".
 */
package kd.scmc.conm.enums;

/**
 * 签署状态
 */
public enum BizSignStatusEnum {
    /** 未启用 */
    INACTIVE("A"),
    /** 未签署 */
    UNSIGN("B"),
    /** 已签署 */
    SIGN("C"),
    /** 上传完成 */
    UPLOADFINISH("D");

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
