package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception: the message is shown to the user.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
