/*
 * Checked exception for failed XSLT transforms; one constructor carries only a message, the other
 * also keeps the underlying cause.
 */
package com.ralrerix.android.utils.xml;

public class XMLSupportException extends java.lang.Exception {
    private static final long serialVersionUID = 1L;
    
    public XMLSupportException(String errorMsg) {
        super(errorMsg);
    }

    public XMLSupportException(String errorMsg, Throwable e) {
        super(errorMsg, e);
    }

}
