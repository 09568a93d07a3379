/*
 * Holds the four settings that DOMSupportImpl reads when it configures a DocumentBuilderFactory
 * and its DocumentBuilder. A new instance means non-validating, not namespace aware, and no error
 * handler or entity resolver.
 */
package com.ralrerix.android.utils.xml;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

public class ParserParameters {

    // Settings for the DocumentBuilderFactory and the DocumentBuilder used to parse an XML document into a DOM Document.
    private boolean _isValidating = false;
    private boolean _namespaceAware = false;
    private ErrorHandler _errorHandler = null;
    /**
     * A null resolver makes the parser switch off external entity and DTD loading. Setting a
     * resolver leaves those parser defaults in place.
     */
    private EntityResolver _entityResolver = null;

    public boolean isValidating() {
        return _isValidating;
    }

    public boolean isNamespaceAware() {
        return _namespaceAware;
    }

    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }
    
    public EntityResolver getEntityResolver() {
        return _entityResolver;
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        _entityResolver = entityResolver;
    }
    
    public void setIsNamespaceAware(boolean namespaceAware) {
        _namespaceAware = namespaceAware;
    }

    public void setIsValidating(boolean isValidating) {
        _isValidating = isValidating;
    }
    
    public void setErrorHandler(ErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }
}
