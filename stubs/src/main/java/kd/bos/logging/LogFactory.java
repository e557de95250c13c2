/*
 * Stand-in for the host platform's LogFactory: logs through java.util.logging at FINE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    /**
     * Logs info at FINE, not INFO, so default java.util.logging settings print nothing.
     */
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.log(Level.FINE, message);
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", String.valueOf(arg).replace("\\", "\\\\").replace("$", "\\$"));
                }
                logger.log(Level.FINE, message);
            }
        };
    }
}
