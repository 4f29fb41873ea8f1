/*
 * Freeze-status codes; the single constant, unfrozen, carries the string "A" returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 冻结状态
 */
public enum BizFreezeStatusEnum {
    /** 未冻结 */
    UNFREEZE("A");

    private final String value;

    BizFreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
