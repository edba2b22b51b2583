package com.belvenix.log;

import java.util.logging.Level;

/**
 * Named logger of the framework, written through java.util.logging. The second argument of
 * `debug`, `warn` and `error` is either a Throwable or a message that follows the first one.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    public Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    /**
     * Logged at FINE, which the default java.util.logging setup does not print.
     */
    public void debug(String message, Object detail) {
        log(Level.FINE, message, detail);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Object detail) {
        log(Level.WARNING, message, detail);
    }

    public void error(String message, Object detail) {
        log(Level.SEVERE, message, detail);
    }

    private void log(Level level, String message, Object detail) {
        if (detail instanceof Throwable) {
            logger.log(level, message, (Throwable) detail);
        } else {
            // A detail that isn't a Throwable is formatted as "message: detail". A null detail
            // prints as null.
            logger.log(level, "{0}: {1}", new Object[]{message, detail});
        }
    }
}
