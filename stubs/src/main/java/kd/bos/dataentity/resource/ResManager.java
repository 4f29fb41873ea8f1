package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource texts: there is one language here, so the text given
 * in the code is the text shown.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}
