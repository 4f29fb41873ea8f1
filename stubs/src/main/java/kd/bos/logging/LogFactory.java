package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log factory, writing through java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            public void info(String message) {
                logger.fine(message);
            }

            public void error(String message) {
                logger.warning(message);
            }
        };
    }
}
