package kd.bos.session;

/**
 * Stand-in for the host platform's url signing for the user session; there are no sessions here,
 * so the url stays as it is.
 */
public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}
