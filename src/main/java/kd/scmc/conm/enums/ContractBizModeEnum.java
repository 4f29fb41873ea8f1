/*
 * Contract business modes as string codes: negotiate and sign separately "A", negotiate jointly
 * but sign separately "B", negotiate and sign jointly "C".
 */
package kd.scmc.conm.enums;

/**
 * 合同业务模式
 */
public enum ContractBizModeEnum {
    /** 分开谈分开签 */
    SEPARATENEGO_SUBSIGN("A"),
    /** 统谈分签 */
    UNIFIEDNEGO_SUBSIGN("B"),
    /** 统谈统签 */
    UNIFIEDNEGOANDSIGN("C");

    private final String value;

    ContractBizModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
