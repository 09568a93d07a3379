/*
 * Unchecked exception for XPath failures; the adaptor wraps each XPathExpressionException in it
 * through the cause constructor, so callers of the selection methods need not declare it.
 */
package com.ralrerix.android.utils.xml;

public class XMLSupportRuntimeException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    public XMLSupportRuntimeException(String errorMsg)
    {
        super(errorMsg);
    }
    public XMLSupportRuntimeException(String errorMsg, Throwable e)
    {
        super(errorMsg, e);
    }
    
    public XMLSupportRuntimeException()
    {
        super();
    }

    public XMLSupportRuntimeException(Throwable cause)
    {
        super(cause);
    }

}
