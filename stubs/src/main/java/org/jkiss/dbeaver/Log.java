// Stand-in for the host's log: writes through java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable error) {
        logger.log(Level.FINE, message, error);
    }
}
