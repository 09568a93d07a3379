/*
 * Evaluates XPath expressions against DOM nodes with the standard javax.xml.xpath API, turning
 * expression errors into the unchecked XMLSupportRuntimeException.
 */
package com.ralrerix.android.utils.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XalanXPathAdaptorImpl extends XPathAdaptor
{

	NodeList selectNodes(Node context, String xPath)throws XMLSupportRuntimeException
	{
		try
		{
			// A new factory and compiled expression are made per call, so nothing is shared
			// between calls or threads.
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression xpathExp = xpath.compile(xPath);
			NodeList result = (NodeList) xpathExp.evaluate(context, XPathConstants.NODESET);
			return result;
		}
		catch (XPathExpressionException e)
		{
			throw new XMLSupportRuntimeException(e);
		}
	}
	
	Node selectSingleNode(Node context, String xPath) throws XMLSupportRuntimeException
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression xpathExp = xpath.compile(xPath);
			// NODE yields only the first match in document order.
			Node result = (Node) xpathExp.evaluate(context, XPathConstants.NODE);
			return result;
		}
		catch (XPathExpressionException e)
		{
			throw new XMLSupportRuntimeException(e);
		}
	}


}
