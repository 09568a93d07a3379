/*
 * SAXException subtype, so attribute and structure errors raised inside SAX callbacks propagate
 * out of the parse.
 */
package com.ralrerix.android.utils.xml;

import org.xml.sax.SAXException;

public class SAXSupportException extends SAXException {

	public SAXSupportException(String message) {
		super(message);

	}

	public SAXSupportException(Exception e) {
		super(e);
	}

	public SAXSupportException(String string, Exception e) {
		super(string,e);
	}
}
