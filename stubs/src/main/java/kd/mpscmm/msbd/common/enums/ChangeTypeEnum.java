package kd.mpscmm.msbd.common.enums;

/**
 * Stand-in for the master-data module's entry change types: A new, B modified, C cancelled.
 */
public enum ChangeTypeEnum {
    ADDNEW("A"), UPDATE("B"), CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCancel(String changeType) {
        return CANCEL.value.equals(changeType);
    }
}
