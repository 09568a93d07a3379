package com.ralrerix.android.utils.xml;

/**
 * Receives the error, warning and info messages produced while processing XML,
 * so that implementations can route them wherever they are needed.
 */
public interface MessageRouter {

    /**
     * Receives an informational message.
     */
    public void info(String infoMessage);

    /**
     * Receives a warning message.
     */
    public void warning(String warningMessage);

    /**
     * Receives an error message.
     */
    public void error(String errorMessage);
}
