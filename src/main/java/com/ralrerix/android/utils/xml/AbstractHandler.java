package com.ralrerix.android.utils.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler that hands control back to the previous handler on the parser stack when the
 * element it was pushed inside ends.
 */
public abstract class AbstractHandler extends DefaultHandler
{
	private static final String CLASSNAME = "com.ralrerix.utils.xml.AbstractHandler";
	private static final boolean TRACE = false;
	// These are utilities for use by derived classes:
	// Current parser
	protected SAXSupport parser;
	// String buffer for use by derived classes
	protected StringBuffer buf = new StringBuffer();
	private StringBuilder buildBuf = new StringBuilder(); // accumulates character data of the current element
	// Current XML element nesting depth
	protected int depth;
	private boolean logErrors = true; // controls whether errors are logged

	protected AbstractHandler()
	{
	}

	protected AbstractHandler(SAXSupport pParser)
	{
		// Push this
		pParser.pushContentHandler(this);
	}

	protected void setLogErrors(boolean value)
	{
		logErrors = value;
	}

	@Override
	public void startElement(String uri, String local, String qName, Attributes attrs)
		throws SAXException
	{
		// Incremented before dispatch, so doStartElement sees the depth of the element being
		// opened.
		depth++;
		try {
			// Wrap the attributes so derived handlers get the AttributesXt helpers
			doStartElement(uri, local, qName, parser.getAttWrapper(local, attrs));
		}
		catch(Exception ex) {
			// Any exception from a derived handler is wrapped, so SAX callers only see
			// SAXException.
			throw new SAXException(ex);
		}
		// Cleared after the start tag, so text after a parent's start tag but before a child's is
		// not kept.
		buildBuf.setLength(0); // reset buffer
	}

	/**
	 * @param uri
	 * @param local
	 * @param qName
	 * @param attrsXt
	 * @throws Exception
	 */
	protected void doStartElement(String uri, String local, String qName, AttributesXt attrsXt)
		throws Exception
	{
		doStartElement(uri, local, qName, attrsXt.getAttrs());
	}

	/** Derived should override this instead of startElement(String, String, String, Attributres) */
	protected void doStartElement(String uri, String local, String qName, Attributes attrs) throws Exception {}

	@Override
	public void endElement(String uri, String local, String qName) throws SAXException {
		try {
			doEndElement(uri, local, qName);
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
		// Depth 0 means this end tag has no start tag this handler saw: it closes the enclosing
		// element, so control returns to the previous handler.
		if(depth == 0) {
			popContentHandler(uri, local, qName);
		}
		else {
			depth--;
		}
		// Cleared after doEndElement, so derived handlers must read getText inside doEndElement.
		buildBuf.setLength(0); // reset buffer
	}

	protected abstract void doEndElement(String uri, String local, String qName)
		throws Exception;

	protected void popContentHandler(String uri, String local, String qName)
		throws SAXException
	{
		parser.popContentHandler(uri, local, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text node into several calls, so chunks are appended.
		buildBuf.append(ch, start, length);
	}

	// Indicates that document is over - can be overridden - but remmeber to call super.endDocument
	@Override
	public void endDocument() throws SAXException
	{
		// Overrides must call super so the parser sees the end of the document.
		parser.endDocument();
	}

	// Following are publicized utilities

	public int getIntValue() {
		// No trimming is done, so empty or padded text throws NumberFormatException.
		return Integer.parseInt(buildBuf.toString());
	}

	public String getText() {
		return buildBuf.toString();
	}

	// reset internal StringBuilder buffer
	public void clearText()
	{
		buildBuf.setLength(0); // reset buffer
	}
}
