/*
 * Scope codes for the organizations a contract applies to: the current one "A", all "B", or chosen
 * ones "C".
 */
package kd.scmc.conm.enums;

/**
 * 适用范围
 */
public enum ContractSuitScopeEnum {
    /** 本组织 */
    CURRENTORG("A"),
    /** 所有组织 */
    ALLORG("B"),
    /** 指定组织 */
    CHOSENORG("C");

    private final String value;

    ContractSuitScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
