/*
 * Runs XSLT transforms through the JAXP TransformerFactory. Each public transform wraps its input
 * in a Source and its target in a Result, then hands both either to transformXSL, which applies a
 * stylesheet read from a file path, or to transformFromStream, which compiles a stylesheet from a
 * caller's stream. While caching is on, compiled Templates for file paths live in a shared table
 * guarded by a lock on that table, and every call still builds its own Transformer. Processor
 * errors surface as XMLSupportException carrying the original message.
 */
package com.ralrerix.android.utils.xml;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

class XSLTSupportImpl extends XSLTSupport
{

	/**
	 * Caching is on unless setXSLCaching(false) is called; it is read and written only through the
	 * synchronized accessors.
	 */
	private boolean cacheXSL = true;

	/**
	 * Compiled stylesheets keyed by the exact path string, so two spellings of one file are
	 * compiled and stored separately; entries are never removed, so a sheet edited on disk keeps
	 * serving its first compiled form while caching is on.
	 */
	private Hashtable xslCache = new Hashtable();
		

	/**
	 * Fetches or compiles the Templates for xslFile, then makes a fresh Transformer and writes the
	 * transform of xmlSource into xmlResult.
	 */
	private void transformXSL(Source xmlSource, String xslFile, Result xmlResult) throws
		XMLSupportException
	{
		Templates t;
		// The flag is read once, so the whole call follows one branch even if another thread
		// toggles caching meanwhile.
		boolean cache=getXSLCaching();
		if (cache){
			// Lookup, compile and store all run under the table's lock, so two threads asking for
			// the same missing sheet compile it once; requests for other sheets wait during that
			// compile too.
			synchronized(xslCache) {
				t=(Templates)xslCache.get(xslFile);
				if (t==null) {
					TransformerFactory tf = TransformerFactory.newInstance();
					StreamSource xslSource;
					FileInputStream xslInputStream;
					try {
						xslInputStream = new FileInputStream(xslFile);
						xslSource = new StreamSource(xslInputStream);
					}catch(FileNotFoundException e) {
						throw new XMLSupportException(e.getMessage());
					}

					try {
						// The stylesheet stream is closed in the finally block whether compiling
						// succeeds or fails.
						t = tf.newTemplates(xslSource);
					}catch (TransformerConfigurationException tce) {
						throw new XMLSupportException(tce.getMessage());
					}finally {
						closeQuietly(xslInputStream);
					}
					// Only a successful compile reaches this store, so a missing or broken sheet
					// is read from disk again on the next call.
					xslCache.put(xslFile, t);
				}
			}
		}else {
				// With caching off the sheet is reread and compiled on every call and nothing is
				// stored.
				TransformerFactory tf = TransformerFactory.newInstance();
				StreamSource xslSource;
				FileInputStream xslInputStream;
				try {
					xslInputStream = new FileInputStream(xslFile);
					xslSource = new StreamSource(xslInputStream);
				}catch(FileNotFoundException e) {
					throw new XMLSupportException(e.getMessage());
				}

				try {
					t = tf.newTemplates(xslSource);
				}catch (TransformerConfigurationException tce) {
					throw new XMLSupportException(tce.getMessage());
				}finally {
					closeQuietly(xslInputStream);
				}
		}

		Transformer xslTransform;
		try {
			// A Transformer is made per call because, unlike Templates, it must not be shared
			// between threads.
			xslTransform = t.newTransformer();
		}catch (TransformerConfigurationException tce) {
			throw new XMLSupportException(tce.getMessage());
		}

		try {
			xslTransform.transform(xmlSource, xmlResult);
		}catch (TransformerException te) {
			throw new XMLSupportException(te.getMessage());
		}
	}

	public String transformToString(String xmlString, String xslFile) throws XMLSupportException
	{
		StreamSource source = new StreamSource(new StringReader(xmlString));

		StringWriter resWriter = new StringWriter();
		StreamResult result = new StreamResult(resWriter);

		transformXSL(source, xslFile, result);
		return resWriter.toString();
	}

    public String transformToString(File xmlFile, String xslFile) throws XMLSupportException
    {
        StreamSource source = new StreamSource(xmlFile);

        StringWriter resWriter = new StringWriter();
        StreamResult result = new StreamResult(resWriter);

		transformXSL(source, xslFile, result);
        return resWriter.toString();
    }
	
	public String transformToString(InputStream xmlStream, String xslFile) throws XMLSupportException
	{

		StreamSource source = new StreamSource(xmlStream);

		StringWriter resWriter = new StringWriter();
		StreamResult result = new StreamResult(resWriter);

		transformXSL(source, xslFile, result);
		return resWriter.toString();
	}

	public String transformToString(Node xmlDoc, String xslFile) throws XMLSupportException
	{
		DOMSource source = new DOMSource(xmlDoc);

		StringWriter resWriter = new StringWriter();
		StreamResult result = new StreamResult(resWriter);

		transformXSL(source, xslFile, result);
		return resWriter.toString();
	}


	/**
	 * Synchronized together with the getter so a change made on one thread is seen by transforms
	 * running on others.
	 */
	public synchronized void setXSLCaching(boolean cachingIsOn)
	{
		cacheXSL = cachingIsOn;
	}

	public synchronized boolean getXSLCaching() {
		return cacheXSL;
	}

	public Node transformToNode(String xmlString, String xslFile) throws XMLSupportException
	{
		StreamSource source = new StreamSource(new StringReader(xmlString));
		DOMResult result = new DOMResult();

		transformXSL(source, xslFile, result);
		// With no node given to DOMResult, the transformer creates a new Document to hold the
		// output, which is returned here.
		return result.getNode();
	}

	public Node transformToNode(Node xmlDoc, String xslFile) throws XMLSupportException
	{
		DOMSource source = new DOMSource(xmlDoc);
		DOMResult result = new DOMResult();

		transformXSL(source, xslFile, result);
		return result.getNode();
	}



	public Node transformToNode(String xmlString, InputStream stream) throws XMLSupportException
	{
		StreamSource xmlSource = new StreamSource(new StringReader(xmlString));
		DOMResult result = new DOMResult();
		// The stylesheet comes from the stream and is compiled on each call; the cache is never
		// consulted.
		transformFromStream(xmlSource, stream, result);
		return result.getNode();
	}

	public Node transformToNode(Node xmlDoc, InputStream stream) throws XMLSupportException
	{
		DOMSource xmlSource = new DOMSource(xmlDoc);
		DOMResult result = new DOMResult();
		transformFromStream(xmlSource, stream, result);
		return result.getNode();
	}
	
	public void transformToFile(File xmlFile, String xslFile, String outputFile) throws XMLSupportException
	{
		StreamSource source = new StreamSource(xmlFile);

		FileWriter oFileWriter = null;
		try {
			oFileWriter = new FileWriter(outputFile);
			StreamResult result = new StreamResult(oFileWriter);
			transformXSL(source, xslFile, result);
			// Closed here so a failure while flushing the output is reported as an exception
			// rather than dropped by closeQuietly.
			oFileWriter.close();
		} catch (Exception ex) {
			// Any failure, including an XMLSupportException already raised by transformXSL, is
			// rewrapped with only its localized message.
			throw new XMLSupportException(ex.getLocalizedMessage());
		} finally {
			closeQuietly(oFileWriter);
		}		
   	}

	/**
	 * Null is accepted because transformToFile reaches its finally block with no writer when
	 * creating the FileWriter failed; close errors are dropped.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
	
	/**
	 * Compiles the stylesheet from the caller's stream and runs one transform; the stream is left
	 * open for the caller to close.
	 */
	private void transformFromStream(Source xmlSource, InputStream stream, Result result) throws XMLSupportException
	{
		StreamSource xslSource = new StreamSource(stream);

		TransformerFactory tf = TransformerFactory.newInstance();
		Templates t;
		try {
			t = tf.newTemplates(xslSource);
		}catch (TransformerConfigurationException tce) {
			throw new XMLSupportException(tce.getMessage());
		}

		Transformer xslTransform;
		try {
			xslTransform = t.newTransformer();
		}catch (TransformerConfigurationException tce) {
			throw new XMLSupportException(tce.getMessage());
		}

		try {
			xslTransform.transform(xmlSource, result);
		}catch (TransformerException te) {
			throw new XMLSupportException(te.getMessage());
		}
	}

}
