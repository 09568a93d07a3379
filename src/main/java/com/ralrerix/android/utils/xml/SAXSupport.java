package com.ralrerix.android.utils.xml;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX Utility class. Provides methods to obtain a SAXSupport instance and
 * helpers to read attributes.
 */
public abstract class SAXSupport {
    /**
     * Reusable attributes wrapper that also holds the tag name. Used
     * internally.
     */
    private AttributesXtImpl attrWrapper = new AttributesXtImpl();

    // This hash map keeps context information
    private Map parsingContext = new HashMap();

    /**
     * The context map belongs to this instance, and every getInstance call creates a new one.
     * Values stored here are not seen by other instances.
     */
    public Object getContextObject(String key) {
        return parsingContext.get(key);
    }

    public void putContextObject(String key, Object object) {
        parsingContext.put(key, object);
    }

    /**
     * Shared by every instance created through the getInstance overloads that take no factory.
     * Changes made through getDefaultFactory affect all later instances.
     */
    private static SAXParserFactory defaultFactory = null;

    private static final String PROPERTY_ENTITY_EXPANSION_LIMIT = "entityExpansionLimit";
    /*
     * Entity expansion limit applied to the parser unless the system property
     * has already been set.
     */
    private static final String VALUE_ENTITY_EXPANSION_LIMIT = "150000";

    static {

        defaultFactory = SAXParserFactory.newInstance();

        // Hard code this to always be used
        defaultFactory.setNamespaceAware(true);

        // Reconfigure the limit only if it hasn't been explicitly configured
        try {
            // The property is JVM-wide, and an existing value is left untouched. Any failure, such
            // as a SecurityException, is ignored so that class loading still succeeds.
            if (System.getProperty(PROPERTY_ENTITY_EXPANSION_LIMIT) == null) {
                System.setProperty(PROPERTY_ENTITY_EXPANSION_LIMIT, VALUE_ENTITY_EXPANSION_LIMIT);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Creates a SAXSupport using the default factory
     * 
     * @return SAXSupport a SAX support object
     */
    public static SAXSupport getInstance() throws SAXException, XMLSupportRuntimeException {

        return SAXSupport.getInstance(defaultFactory);
    }
    public static SAXSupport getInstance(Set<String> allowEntityPath) throws SAXException, XMLSupportRuntimeException {
        return SAXSupport.getInstance(defaultFactory, allowEntityPath);
    }
    /**
     * Creates a SAXSupport using the given factory
     * 
     * @param saxParserFactory
     * @return SAXSupport a SAX support object
     */
    public static SAXSupport getInstance(SAXParserFactory saxParserFactory) throws SAXException, XMLSupportRuntimeException {
        // The checked ParserConfigurationException becomes the unchecked
        // XMLSupportRuntimeException, keeping only the message.
        try {
            return new SAXSupportImpl(saxParserFactory);
        } catch (ParserConfigurationException pce) {
            throw new XMLSupportRuntimeException(pce.getMessage());
        }
    }
    /**
     * External entities resolve only when their system id is exactly one of the strings in
     * allowEntityPath.
     */
    public static SAXSupport getInstance(SAXParserFactory saxParserFactory, Set<String> allowEntityPath) throws SAXException, XMLSupportRuntimeException {
        try {
            return new SAXSupportImpl(saxParserFactory, allowEntityPath);
        } catch (ParserConfigurationException pce) {
            throw new XMLSupportRuntimeException(pce.getMessage());
        }
    }

    public static SAXParserFactory getDefaultFactory() {
        return defaultFactory;
    }

    /**
     * Call in response to abnormal end document callback during parsing
     * 
     * @param handler
     *            the handler calling this method
     * @throws IllegalStateException
     *             always
     */
    public static void unexpectedEndDocument(Object handler)
            throws IllegalStateException {
        // Always throws. The message names the class of the handler that was active.
        throw new IllegalStateException("endDocument received while in internal handler "
                + handler.getClass());

    }

    /**
     * Call in response to abnormal end element callback during parsing
     * 
     * @param handler
     *            the handler calling this method
     * @throws IllegalStateException
     *             always
     */
    public static void unexpectedEndElement(Object handler)
            throws IllegalStateException {
        throw new IllegalStateException("endDocument received wheb element level is zero in handler "
                + handler.getClass());

    }

    /**
     * @param attributes
     * @param name
     */
    public static String getStrAttribute(String element, Attributes attributes, String name)
            throws SAXSupportException {

        String rc = attributes.getValue(name);
        if (rc == null) {
            // missingAttribute always throws, so this method never returns null.
            SAXSupport.missingAttribute(element,name);
        }
        return rc;
    }
    /**
     * @param attributes
     * @param name
     */
    public static String getStrAttribute(Attributes attributes, String name, String defaultValue) {
        // An empty value is returned as is; only an absent attribute falls back to defaultValue.
        String value = attributes.getValue(name);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Reads an attributes and returns its integer value
     * 
     * @param attributes

     * @return the integer value of the attribute
     * @throws SAXSupportException
     *             if attribute is missing or not a proper integer
     */
    public static int getIntAttribute(String element, Attributes attributes, String name)
    throws SAXSupportException {
        String valueStr = attributes.getValue(name);
        if (valueStr == null) {
            SAXSupport.missingAttribute(element,name);
        }
        int retValue = 0;
        try {
            // Accepts an optional sign, e.g. "-12" gives -12. Values like "12.0", " 12" or
            // anything outside int range fail, and invalidAttrFormat throws, so the 0 above is
            // never returned.
            retValue = Integer.parseInt(valueStr);
        } catch (Exception e) {
            SAXSupport.invalidAttrFormat(element, name, valueStr);
        }

        return retValue;
    }

    /**
     * Reads an attributes and returns its integer value
     * 
     * @param attributes
     * @param name
     * @param defaultValue
     * @return the integer value of the attribute
     */
    public static int getIntAttribute(String element, Attributes attributes, String name, int defaultValue)
    throws SAXSupportException {
        String valueStr = attributes.getValue(name);
        int retValue = defaultValue;
        // Unlike the required variant, an empty string counts as absent here and gives
        // defaultValue. A non-empty value that does not parse still throws.
        if (valueStr == null || valueStr.length() == 0) {
            retValue = defaultValue;
        } else {
            try {
                retValue = Integer.parseInt(valueStr);
            } catch (Exception e) {
                SAXSupport.invalidAttrFormat(element, name, valueStr);
            }

        }
        return retValue;
    }

    /**
     * Reads an attributes and returns its boolean value. if 0 returns false, if
     * non 0 return true; if missing returns false
     * 
     * @param attributes

     * @return the boolean value of the attribute
     */
    public static boolean getBoolAttribute(Attributes attributes, String name)
    throws SAXSupportException {
        return getBoolAttribute(attributes, name, false);
    }

    /**
     * Reads an attributes and returns its boolean value. if 0 returns false, if
     * non 0 return true; if missing returns defaultValue
     * 
     * @param attributes
     * @param name
     * @param defaultValue
     * @return the boolean value of the attribute
     */
    public static boolean getBoolAttribute(Attributes attributes, String name, boolean defaultValue)
    throws SAXSupportException {
        boolean retValue = defaultValue;
        String valueStr = attributes.getValue(name);
        if (valueStr != null) {
            // Only the exact string "0" is false. "false", "00" and "" all give true.
            retValue = !(valueStr.equals("0"));
        }
        return retValue;
    }
    public static void missingAttribute(String element,String name)
    throws SAXSupportException {
        throw new SAXSupportException("Missing attribute "+ name + " in element  " + element);

    }
    public static void invalidAttrFormat(String element,String name, String value)
    throws SAXSupportException {
        throw new SAXSupportException("Invalid attribute value format. Element: " + element + 
                                      " Attribute : " + name + " Value: " + value);

    }
    public static void unexpectedElement(String element,String parent)
    throws SAXSupportException {
        throw new SAXSupportException("Unexpected element "+ element+ " inside " + parent);

    }

    /**
     * Returns the shared attributes wrapper holding the given attributes and
     * tag name. Used internally only.
     */
    AttributesXtImpl getAttWrapper(String tagName, Attributes attributes) {
        // One wrapper per instance is reused. Each call overwrites the wrapper returned by the
        // previous call, so callers must not keep it across elements.
        this.attrWrapper.attrs = attributes;
        this.attrWrapper.tag = tagName;

        return this.attrWrapper;
    }

    /**
     * Notifies the end of document. Used internally by the parsers on return to
     * the top level.
     */
    abstract void endDocument();

    public abstract SAXParser getParser();

    public abstract XMLReader getXMLReader();

    public abstract void parse(File xmlFile, ContentHandler contentHandler)
            throws SAXException, IOException;

    public abstract void parse(String s, ContentHandler contentHandler) throws SAXException;

    public abstract void parse(InputSource iSrc, ContentHandler contentHandler)
            throws SAXException, IOException;

    public abstract void pushContentHandler(AbstractHandler contentHandler);

    public abstract void pushContentHandler(ContentHandler contentHandler);

    public abstract ContentHandler popContentHandler(String uri, String localName, String qName)
            throws SAXException, IllegalStateException;

}
