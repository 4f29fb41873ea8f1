package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the master-data module's common utilities.
 */
public class CommonUtils {

    /** Null, a blank text, or an empty collection or map. */
    public static boolean isNull(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }
}
