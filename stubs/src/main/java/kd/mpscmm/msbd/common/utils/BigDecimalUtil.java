package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * Stand-in for the master-data module's decimal utilities: a null or zero quantity is blank.
 */
public class BigDecimalUtil {

    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    public static BigDecimal getNotNull(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }
}
