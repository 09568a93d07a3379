/*
 * Bridges java.util.logging into the database log. Each loggable record goes to DBLogger, which
 * stores it in the background. Two static converters map java.util.logging levels to and from
 * DBLogLevel.
 */
package com.ralrerix.android.utils.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DBLogHandler extends Handler{

    /**
     * Accepts every level unless setLevel is called again later.
     */
    public DBLogHandler() {
        super();
        setLevel(Level.ALL);
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void flush() {
        // nothing to do
    }

    /**
     * Stores the formatter's output when a formatter is set, otherwise the raw message with any
     * parameters left unfilled.
     */
    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            DBLogger.log(record,
                    getFormatter() != null ? getFormatter().format(record) : record.getMessage());
        }
    }

    /**
     * Null and any level not listed map to SEVERE.
     */
    public static Level convert(DBLogLevel dbl) {
        return dbl == null ? Level.SEVERE :
                (dbl == DBLogLevel.OFF ? Level.OFF :
                        (dbl == DBLogLevel.ERROR ? Level.SEVERE :
                                (dbl == DBLogLevel.WARN ? Level.WARNING :
                                        (dbl == DBLogLevel.INFO ? Level.INFO :
                                                (dbl == DBLogLevel.ALL ? Level.ALL : Level.SEVERE)))));
    }

    /**
     * CONFIG joins INFO. FINE, FINER, FINEST and any custom level fall through to ERROR.
     */
    public static DBLogLevel convert(Level lvl) {
        return Level.SEVERE == lvl ? DBLogLevel.ERROR :
                (Level.OFF == lvl ? DBLogLevel.OFF :
                        (Level.WARNING == lvl ? DBLogLevel.WARN :
                                (Level.CONFIG == lvl || Level.INFO == lvl ? DBLogLevel.INFO :
                                        (Level.ALL == lvl ? DBLogLevel.ALL : DBLogLevel.ERROR))));
    }
}
