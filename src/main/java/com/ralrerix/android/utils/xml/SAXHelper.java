/*
 * Static entry points that parse XML from a file, a stream or an InputSource, each passing its
 * input down to parseXmlSource. File input is opened and buffered, given a file URI as its system
 * id, and closed afterwards. parseXmlSource obtains a fresh SAXSupport reader, installs a
 * DefaultErrorHandler, optionally turns on validation, hands the reader to the content handler and
 * runs the parse. Checked failures reach callers as SAXParsingException.
 */
package com.ralrerix.android.utils.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXHelper {
    private static final String CLASS_NAME = "com.ralrerix.utils.xml.SAXHelper";
    public static final String XML_FEATURE_VALIDATION = "http://xml.org/sax/features/validation";
    
    private SAXHelper() {
        // can't create
    }

    public static void parseXmlFile(File file, DefaultContentHandler contentHandler,
            boolean validate, MessageRouter msgRouter) throws SAXParsingException {
        // Declared outside the try so that finally can close it; it stays null if the file never
        // opened.
        BufferedInputStream is = null; 
        try {
            is = new BufferedInputStream( 
                         new FileInputStream(file) ); 
            // always associate systemid 
            // helps to validate because relative path to DTD is always applied
            // to the path of the file parsed
            String systemId = getSystemID(file);

            parseXmlStream(is, systemId, contentHandler, validate, msgRouter);
        } catch (FileNotFoundException e) {
            // Keeps the missing-file exception as the cause.
            throw new SAXParsingException(e);
        } finally {
            if ( is!=null ) {
                try {
                    // Closing here covers both a successful parse and one that threw; a failed
                    // close is swallowed so the parse outcome is what propagates.
                    is.close();
                } catch (IOException e) {
                    // ignore close failures
                }
            }
        }
    }
    
    public static void parseXmlStream(InputStream is, String systemId,
            DefaultContentHandler contentHandler, boolean validate, MessageRouter msgRouter) 
            throws SAXParsingException {
        InputSource inputSource = new InputSource(is);
        // always associate systemid 
        // helps to validate because relative path to DTD is always applied
        // to the path of the file parsed
        inputSource.setSystemId(systemId);
        parseXmlSource(inputSource, contentHandler, validate, msgRouter);
    }
    
    public static void parseXmlSource(InputSource inputSource,
            DefaultContentHandler contentHandler, boolean validate, MessageRouter msgRouter) 
            throws SAXParsingException {
        try {
            // getInstance builds a new parser and reader on every call, so the validation feature
            // set below does not carry over to later parses.
            SAXSupport saxSupport = SAXSupport.getInstance();
            XMLReader xmlReader = saxSupport.getXMLReader();
            xmlReader.setErrorHandler(new DefaultErrorHandler(contentHandler,msgRouter));
            if (validate) {
                xmlReader.setFeature(XML_FEATURE_VALIDATION, true);
            }
            contentHandler.setXMLReader(xmlReader);
            saxSupport.parse(inputSource, contentHandler);
        } catch (XMLSupportRuntimeException e) {
            // Each of these three catches passes only the message text on to SAXParsingException.
            throw new SAXParsingException(e.getMessage());
        } catch (SAXException e) {
            throw new SAXParsingException(e.getMessage());
        } catch (IOException e) {
            throw new SAXParsingException(e.getMessage());
        }
    }
    
    static public String getSystemID(File xmlFile) {
        String rc = "";
        try {
            // For example, a file /data/a.xml gives file:/data/a.xml, against which a DTD
            // reference b.dtd resolves to file:/data/b.dtd; a MalformedURLException leaves the
            // empty string.
            rc = xmlFile.toURI().toURL().toString();
        } catch (MalformedURLException e) {
            // ignore
        }
        return rc;
    }
}
