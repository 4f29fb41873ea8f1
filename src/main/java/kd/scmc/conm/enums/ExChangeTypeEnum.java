/*
 * Exchange-rate conversion types: direct "A" and indirect "B", the codes the tests set in
 * exchangetype.
 */
package kd.scmc.conm.enums;

/**
 * 换算方式
 */
public enum ExChangeTypeEnum {
    /** 直接汇率 */
    DIRECTRATE("A"),
    /** 间接汇率 */
    INDIRECTRATE("B");

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
