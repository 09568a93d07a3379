package com.ralrerix.android.utils.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * ErrorHandler for SAX parsing that reports errors and warnings through a
 * {@link MessageRouter}. Extend off of this class to use in your SAX parsing
 * calls.
 * 
 */
public class DefaultErrorHandler implements ErrorHandler {
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "com.ralrerix.utils.xml.DefaultErrorHandler";
    
    protected DefaultContentHandler contentHandler;

    protected MessageRouter router;

    /**
     * Requires a content handler and a router for messages.
     */
    public DefaultErrorHandler(DefaultContentHandler contentHandler, MessageRouter msgRouter) {
        this.contentHandler = contentHandler;
        this.router = msgRouter;
    }

    /**
     * Uses the router to report an error. Nothing is reported if no router is set.
     */
    public void error(SAXParseException exception) throws SAXException {
        // Without a router, the error is neither reported nor counted, so endDocument will not
        // fail because of it.
        if (router != null) {
            if (contentHandler != null) {
                // With a content handler the message gets the position prefix and the error is counted.
                router.error(contentHandler.generateErrorMessage(exception.getMessage()));
                contentHandler.incrementValidationErrorCount();
            } else {
                router.error(exception.getMessage());
            }
        }
    }

    /**
     * Fatal errors are reported the same way as errors. Subclasses can override this
     * method for special handling.
     * 
     * @param exception fatal error argument
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        // This does not throw, so a fatal error is only reported and counted here.
        error(exception);
    }

    /**
     * Warnings are never counted, so they cannot make endDocument fail.
     */
    public void warning(SAXParseException exception) throws SAXException {
        if (router != null) {
            if (contentHandler != null) {
                // With a content handler the message gets the position prefix.
                router.warning(contentHandler.generateErrorMessage(exception.getMessage()));
            } else {
                router.warning(exception.getMessage());
            }            
        }
    }
}
