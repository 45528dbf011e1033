/*
 * Wraps one static java.util.logging Logger; setLevel changes filtering for every caller, and
 * create returns an instance holding no state.
 */
package app.translation;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * One logger for the SDK. Records carry only their level.
 */
public class TranslationLogger {

    private static final Logger logger = Logger.getLogger(TranslationLogger.class.getName());

    public static TranslationLogger create() {
        return new TranslationLogger();
    }

    public static void log(Level level) {
        if (logger.isLoggable(level)) {
            // The record has a null message, so handlers see only its level and logger name.
            LogRecord record = new LogRecord(level, null);
            record.setLoggerName(logger.getName());
            logger.log(record);
        }
    }

    public static void setLevel(Level level) {
        logger.setLevel(level);
    }
}
