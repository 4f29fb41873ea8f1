package kd.bos.logging;

/**
 * Stand-in for the host platform's logger.
 */
public interface Log {

    void info(String message);

    void error(String message);
}
