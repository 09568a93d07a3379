/*
 * Extends SAX Attributes with typed lookups by name. In AttributesXtImpl, the one-argument forms
 * report a missing attribute through SAXSupport, the forms with a default fall back to it, and
 * getAttrs returns the wrapped attributes.
 */
package com.ralrerix.android.utils.xml;

import org.xml.sax.Attributes;

public interface AttributesXt extends Attributes
{
	public int getIntValue(String name) throws SAXSupportException;
	public int getIntValue(String name, int defaultVal) throws SAXSupportException;
	public boolean getBoolValue(String name) throws SAXSupportException;
	public boolean getBoolValue(String name, boolean defaultVal) throws SAXSupportException;
	public String getStrValue(String name, String defaultVal);
	public String getStrValue(String name) throws SAXSupportException;
	
	/**
	 * @return the wrapped attributes.
	 */
	public Attributes getAttrs();

}
