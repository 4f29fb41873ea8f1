package kd.bos.logging;

import java.util.logging.Level;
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

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.warning(message);
            }

            public void error(String message, Throwable error) {
                logger.log(Level.WARNING, message, error);
            }

            public void debug(String message) {
                logger.finer(message);
            }
        };
    }
}
