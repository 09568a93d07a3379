/*
 * Wraps a SAX Attributes object and passes every standard query straight through. It adds typed
 * getters that report failures through SAXSupport, naming the element held in tag. There is no
 * constructor, so both fields must be assigned before any call.
 */
package com.ralrerix.android.utils.xml;

import org.xml.sax.Attributes;

class AttributesXtImpl implements AttributesXt 
{
	Attributes attrs;
	String tag;
	
	public Attributes getAttrs() {
		return attrs;
	}

	
	
	public final int getIndex(String name)
	{
		return attrs.getIndex(name);
	}
	
	public final int getIndex(String string, String string1)
	{
		return attrs.getIndex(string, string1);
	}
	
	public final int getLength()
	{
		return attrs.getLength();
	}

	public final String getLocalName(int i)
	{
		return attrs.getLocalName(i);
	}

	public final String getQName(int i)
	{
		return attrs.getQName(i);
	}

	public final String getType(int i)
	{
		return attrs.getType(i);
	}

	public final String getType(String name)
	{
		return attrs.getType(name);
	}

	public final String getType(String string, String string1)
	{
		return attrs.getType(string, string1);
	}

	public final String getURI(int i)
	{
		return attrs.getURI(i);
	}

	public final String getValue(int i)
	{
		return attrs.getValue(i);
	}

	public String getValue(String name)
	{
		return attrs.getValue(name);
	}

	public String getValue(String string, String string1)
	{
		return attrs.getValue(string, string1);
	}

	// MAPI SDK Extension methods

	public String getStrValue(String name) throws SAXSupportException {
		String val = attrs.getValue(name);
		if(val == null) {
			SAXSupport.missingAttribute(tag, name);
		}
		return val;
	}
	
	public String getStrValue(String name, String defaultVal) {
		String val = attrs.getValue(name);
		// An empty string is returned as-is; only an absent attribute yields the default.
		return val != null ? val : defaultVal; 		
	}
	
	public int getIntValue(String name) throws SAXSupportException {
		int retVal = 0;
		String val = attrs.getValue(name);
		if(val == null) {
			SAXSupport.missingAttribute(tag, name);
		}
		try {
			// An empty or non-numeric value such as "abc" is caught here and reported as an
			// invalid format for this element and attribute.
			retVal = Integer.parseInt(val);
		}
		catch (Exception e) {
			SAXSupport.invalidAttrFormat(tag, name, val);
		}		
		return retVal; 
	}

	public int getIntValue(String name, int defaultVal) throws SAXSupportException {
		int retVal = 0;
		String val = attrs.getValue(name);
		// Unlike the one-argument form, an empty string counts as absent here, so "" returns
		// defaultVal.
		if(val == null || val.length() == 0) {
			retVal = defaultVal;
		}
		else {
			try {
				retVal = Integer.parseInt(val);
			}
			catch (Exception e) {
				SAXSupport.invalidAttrFormat(tag, name, val);
			}
		}
		return retVal; 
	}

	public boolean getBoolValue(String name) throws SAXSupportException {
		// An absent attribute yields false and is not reported.
		return getBoolValue(name, false);
	}

	public boolean getBoolValue(String name, boolean defaultVal) throws SAXSupportException {
		boolean retVal = defaultVal;
		String val = attrs.getValue(name);
		if(val != null) {
			// The match is exact: "1" and "-1" give true, "0" gives false, and anything else, such
			// as "true" or " 1", throws.
			if(val.equals("1")) {
				retVal = true;
			}
			else if(val.equals("-1")) {
				retVal = true;
			}
			else if(val.equals("0")) {
				retVal = false;
			}
			else {
				throw new SAXSupportException("Boolean attribute '" + name + "' must be 0 or 1 or -1 - instead encountered: " + val);
			}
		}
		return retVal; 
	}

}
