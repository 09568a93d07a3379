package com.ralrerix.android.utils.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX content handlers. It collects the character data of each element,
 * keeps track of the position in the XML source and reports validation errors through
 * a {@link MessageRouter}. If any validation error was counted, {@link #endDocument()}
 * fails the parse.
 * 
 * @see DefaultHandler
 */
public abstract class DefaultContentHandler extends DefaultHandler {

    /** Collects the character data of the current element */
    private StringBuilder builder;

    protected String sourceLocation;
    protected int    validationErrorCount;
    protected Locator locator;
    
    /**
     * Where error, warning and info messages are sent.
     */
    protected MessageRouter messageRouter;

    private String   chars;

    protected XMLReader xmlReader;

    /**
     * resetData clears the router and the source location, so they are set again after it.
     */
    public DefaultContentHandler(String sourceLocation, MessageRouter msgRouter) {
        resetData();
        setSourceLocation(sourceLocation);
        setMessageRouter(msgRouter);
    }
    
    /**
     * Prefixes a given error message with the source location and the current line
     * of the XML document being read.
     * 
     * @param s error Message 
     */
    public String generateErrorMessage(String s) {
        StringBuilder b = generateErrorMessagePrefix();
        b.append(s);
        return b.toString();
    }

    /**
     * Set the source of the XML e.g. your application might need to know what server or file
     * the XML is originating from.
     *  
     * @param sourceLocation a string to store in our state for error message purposes.
     */
    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public void setMessageRouter(MessageRouter messageRouter) {
        this.messageRouter = messageRouter;
    }

    public void setXMLReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

    /**
     * This also clears the message router. It must be set again before validationError is called,
     * because that method uses the router without a null check.
     */
    public void resetData() {
        locator = null;
        messageRouter = null;
        sourceLocation = null;
        validationErrorCount = 0;
        builder = new StringBuilder();
        chars = null;
        xmlReader = null;
    }

    public void incrementValidationErrorCount() {
        validationErrorCount++;
    }

    @Override
    public void setDocumentLocator(Locator lcator) {
        locator = lcator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Text collected before a child element starts is discarded. With mixed content, only the
        // text after the last child remains.
        builder.setLength(0);
        chars = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        builder.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Ignorable whitespace is collected like other text. The trim in endElement removes it at
        // the edges.
        characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // chars is only filled at the first endElement after a startElement. For
        // "<a><b>x</b></a>", ending a still gives "x", the text collected for b.
        if (chars == null)
            chars = builder.toString().trim();
    }

    @Override
    public void endDocument() throws SAXException {
        // Counted errors only fail the parse here, so the whole document is read and every error
        // is reported first.
        if (validationErrorCount > 0)
            throw new SAXException("Validation of the document failed.");
    }
    
    // PROTECTED HELPERS PROVIDED FOR CHILD CLASSES
    //
    
    /**
     * Retrieve the trimmed characters gathered for the element that ended last. Note that no
     * provision is made for mixed content; if text and child elements are interleaved the
     * results will be unexpected.
     * 
     * @return characters
     */
    protected String getCharacters() {
        return chars;
    }

    /** Clear the internal characters. */
    protected void clearChars() {
        // Because chars is no longer null after this, later endElement calls without a new
        // startElement keep it empty.
        chars = "";
    }

    /** Return the current line number or -1 if the locator is null */
    protected int getCurrentLineNumber() {
        return locator == null ? -1 : locator.getLineNumber();
    }

    /**
     * Use this call when you have encountered an error concerning your data. The error is counted
     * and sent to the message router with the position prefix.
     * 
     * @param message error string
     */
    protected void validationError(String message) {
        incrementValidationErrorCount();
        messageRouter.error(generateErrorMessage(message));
    }

    /**
     * Use this call when you have encountered an internal error that the user can't fix.
     *  
     * @param message internal error information
     * @throws SAXException throws a SAXException to the stack with information built into the message param.
     */
    protected void internalError(String message) throws SAXException {
        throw new SAXException(generateErrorMessage("Internal Error: " + message));
    }

    private StringBuilder generateErrorMessagePrefix() {
        StringBuilder b = new StringBuilder();
        b.append("In ");        
        if (sourceLocation != null) {
            b.append(sourceLocation);
        } else {
            b.append("XML input stream");
        }
        b.append(": ");
        int curLineNumber = getCurrentLineNumber();
        if (curLineNumber > 0) {
            b.append("line ");
            b.append(curLineNumber);
            b.append(": ");
        }
        return b;
    }
}
