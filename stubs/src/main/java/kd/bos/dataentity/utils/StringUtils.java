/*
 * Null-safe checks; blank is null or whitespace-only after trimming.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's string utilities.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
