/*
 * Single static entry point that forwards every emptiness check unchanged to the master-data
 * CommonUtils.isNull.
 */
package kd.scmc.conm.utils;

/**
 * 合同通用工具
 */
public class CommonUtils {

    /**
     * 是否为空：null、空白字符串、空集合或空Map，与主数据的判断一致
     */
    public static boolean isNull(Object value) {
        return kd.mpscmm.msbd.common.utils.CommonUtils.isNull(value);
    }
}
