/*
 * Package-private XPath selection contract; newInstance returns one adaptor created when the class
 * loads, so all callers share it.
 */
package com.ralrerix.android.utils.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class XPathAdaptor
{
	private static XPathAdaptor singleton = new XalanXPathAdaptorImpl();
	
	static XPathAdaptor newInstance()
	{
		return singleton;
	}
	
	abstract NodeList selectNodes(Node context, String xPath)throws XMLSupportRuntimeException;
	abstract Node selectSingleNode(Node context, String xPath) throws XMLSupportRuntimeException;
}
