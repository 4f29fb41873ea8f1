/*
 * Entry-row change types: added "A", modified "B", cancelled "C", the same codes the tests put in
 * billentrychangetype.
 */
package kd.scmc.conm.enums;

/**
 * 分录变更类型
 */
public enum ChangeTypeEnum {
    /** 新增 */
    ADDNEW("A"),
    /** 修改 */
    UPDATE("B"),
    /** 取消 */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
