package kd.scmc.conm.consts;

/**
 * 合同履行常量
 */
public class ContractPerformConst {

    /** 系统管理员id，合同履行自动关闭时的关闭人 */
    public static final Long ADMINISTRATORID = 1L;
}
