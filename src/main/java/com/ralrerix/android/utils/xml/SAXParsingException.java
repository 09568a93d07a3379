/*
 * Checked exception through which SAXHelper reports file, I/O, SAX and parser setup failures,
 * carrying a message or the original cause.
 */
package com.ralrerix.android.utils.xml;

public class SAXParsingException extends Exception {
    private static final long serialVersionUID = -3015720638652655958L;

    public SAXParsingException() {
        super();
    }

    public SAXParsingException(String message) {
        super(message);
    }

    public SAXParsingException(Throwable cause) {
        super(cause);
    }

    public SAXParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
