/*
 * Operator group types whose codes are three-letter strings: "CGZ" for purchasing groups and "XSZ"
 * for sales groups.
 */
package kd.scmc.conm.enums;

/**
 * 业务组类型
 */
public enum OperatorGrpTypeEnum {
    /** 采购组 */
    PURCHASEGRP("CGZ"),
    /** 销售组 */
    SALEGRP("XSZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
