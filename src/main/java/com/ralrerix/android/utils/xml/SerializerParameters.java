/*
 * Collects XML serializer output settings as a map from OutputKeys-style property names to string
 * values. It starts from 2-space indentation, an omitted XML declaration and US-ASCII encoding.
 * Each setter writes or removes keys, and the getters read them back.
 */
package com.ralrerix.android.utils.xml;

import java.util.HashMap;

import javax.xml.transform.OutputKeys;

public class SerializerParameters {
    // Flag
    protected static final String YES = "yes";
    protected static final String NO = "no";
    protected static final String DEFAULT_ENCODING = "US-ASCII";
    /**
     * Property key outside the standard OutputKeys set; it carries the indent width alongside
     * OutputKeys.INDENT.
     */
    protected static final String INDENT_AMOUNT = "{http://xml.apache.org/xalan}indent-amount";

    HashMap _list = new HashMap();

    public SerializerParameters() {
        setIndentation(2);
        setOmitXMLDeclaration(true);
        setEncoding(DEFAULT_ENCODING);
    }

    /** Set the indentation. Specify a value below 1 to disable automatic indentation. */
    public void setIndentation(int value) {
        // A value below 1 removes both keys, so getIndentation then reports 0; for example,
        // setIndentation(4) stores yes and the string 4.
        if (value < 1) {
            _list.remove(OutputKeys.INDENT);
            _list.remove(INDENT_AMOUNT);
        } else {
            _list.put(OutputKeys.INDENT, YES);
            _list.put(INDENT_AMOUNT, String.valueOf(value));
        }
    }

    public int getIndentation() {
        return _list.containsKey(INDENT_AMOUNT) ? Integer.parseInt(_list.get(INDENT_AMOUNT).toString()) : 0;
    }

    public void setOmitXMLDeclaration(boolean value) {
        _list.put(OutputKeys.OMIT_XML_DECLARATION, value ? YES : NO);
    }

    public boolean getOmitXMLDeclaration() {
        // An absent key reads as false.
        return _list.containsKey(OutputKeys.OMIT_XML_DECLARATION) ? YES.equals(_list.get(OutputKeys.OMIT_XML_DECLARATION)) 
                : false;
    }

    public void setEncoding(String value) {
        if (value == null) {
            _list.remove(OutputKeys.ENCODING);
        } else {
            _list.put(OutputKeys.ENCODING, value);
        }
    }

    public String getEncoding() {
        return (String) _list.get(OutputKeys.ENCODING);
    }

    public void setSystemId(String s) {
        if (s == null) {
            // The DOCTYPE system id and standalone=no are set and cleared together.
            _list.remove(OutputKeys.DOCTYPE_SYSTEM);
            _list.remove(OutputKeys.STANDALONE);
        } else {
            _list.put(OutputKeys.DOCTYPE_SYSTEM, s);
            _list.put(OutputKeys.STANDALONE, NO);
        }
    }

    public String getSystemId() {
        return (String) _list.get(OutputKeys.DOCTYPE_SYSTEM);
    }
}
