/*
 * Logs the stack trace of every uncaught exception to the database logger, then hands the
 * exception on to the handler that was installed before this one. Creating the single instance
 * installs it as the process-wide default handler. The enabled flag can switch the logging off
 * while exceptions still pass through.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.utils.logging.DBLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "ErrorReporter";
    private boolean enabled = true;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static ErrorReporter errorReporter;

    /**
     * The previous default handler is captured before it is replaced, so the chain to it is kept.
     */
    private ErrorReporter() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The singleton method
     *
     * @return the instance of ErrorReporter
     */
    public synchronized static ErrorReporter getInstance() {
        // Synchronized so that only one instance is ever created and installed as the default
        // handler.
        if (errorReporter == null) {
            errorReporter = new ErrorReporter();
        }
        return errorReporter;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!enabled) {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
            return;
        }
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);

            DBLogger.reportError(LOG_TAG, stringWriter.toString());

        } finally {
            // This runs in finally, so the previous handler still receives the exception even if
            // formatting or logging throws.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
