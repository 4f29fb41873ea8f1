/*
 * Discount types: rate "A", per-unit amount "B", fixed amount "C", plus NULL, whose code is the
 * literal string "NULL" and not a Java null.
 */
package kd.scmc.conm.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率 */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 固定折扣额 */
    FIXEDDIS("C"),
    /** 空 */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
