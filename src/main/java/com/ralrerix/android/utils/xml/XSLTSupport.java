/*
 * Public entry point for XSLT transforms: newInstance returns one XSLTSupportImpl created when the
 * class loads, shared by all callers. Stylesheets named by file path can be kept as compiled
 * templates, switched by setXSLCaching, while stylesheets given as streams are compiled on each
 * call. Results come back as a string, a DOM node or a written file.
 */
package com.ralrerix.android.utils.xml;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Node;

public abstract class XSLTSupport
{
    private static XSLTSupport singleton = new XSLTSupportImpl();

    public static XSLTSupport newInstance()
    {
        return singleton;
    }
    
    public abstract void setXSLCaching(boolean cachingIsOn);
    public abstract boolean getXSLCaching();
	
    public abstract String transformToString(String xmlString, String xslFile) throws XMLSupportException;
    public abstract String transformToString(InputStream xmlStream, String xslFile) throws XMLSupportException;
	public abstract String transformToString(File xmlFile, String xslFile) throws XMLSupportException;
	public abstract String transformToString(Node xmlDoc, String xslFile) throws XMLSupportException;
	
	public abstract Node transformToNode(String xmlString, String xslFile) throws XMLSupportException;
	public abstract Node transformToNode(Node xmlDoc, String xslFile) throws XMLSupportException;
	
	public abstract Node transformToNode(String xmlString, InputStream stream) throws XMLSupportException;
	public abstract Node transformToNode(Node xmlDoc, InputStream stream) throws XMLSupportException;
	
	public abstract void transformToFile(File xmlFile, String xslFile, String outputFile) throws XMLSupportException;
}
