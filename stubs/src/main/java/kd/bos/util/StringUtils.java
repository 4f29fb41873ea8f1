package kd.bos.util;

/**
 * Stand-in for the host platform's string utilities; the same tests as the data-entity ones.
 */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static String getEmpty() {
        return "";
    }
}
