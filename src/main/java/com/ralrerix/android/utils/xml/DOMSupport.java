package com.ralrerix.android.utils.xml;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

/**
 * Abstract facade over DOM parsing and serialization. Callers get an instance from newInstance, so
 * they never name the concrete class. The parse overloads each add one setting to the one before:
 * validating, then error handler, namespace awareness and entity resolver, each available for a
 * File, a URI string or an InputStream.
 */
public abstract class DOMSupport
{

	/** Creates the default DOMSupport implementation.
	 */
	public static DOMSupport newInstance()
	{
		// Each call builds a new instance; nothing is shared between callers.
		return new DOMSupportImpl();
	}

	// Wrappers for simple parsing

	/**
	 * Convenience method for parsing from file.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file, ParserParameters override)
		throws XMLSupportException;

	/**
	 * Convenience method for parsing from string by accessing file.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri, ParserParameters override)
		throws XMLSupportException;

	/**
	 * Wrapper for common case of parsing stream.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in, ParserParameters override)
		throws XMLSupportException;

	/**
	 * Convenience method for parsing from file.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file)
		throws XMLSupportException;

	/**
	 * Convenience method for parsing from string by accessing file.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri)
		throws XMLSupportException;

	/**
	 * Simple wrapper for parsing from stream.
	 * Parse from a given input source (intialize via various overloads), support overriding of parser behavior.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in)
		throws XMLSupportException;

	// Wrappers for more complex parsing:

	/**
	 * Parse file specifying validating.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file, boolean validating)
		throws XMLSupportException;

	/**
	 * Parse from uri specifying validating.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri, boolean validating)
		throws XMLSupportException;

	/**
	 * Parse stream specifying validating.
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in, boolean validating)
		throws XMLSupportException;

	/**
	 * Complex file parsing
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file, boolean validating, ErrorHandler eh)
		throws XMLSupportException;

	/** Complex string parsing
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri, boolean validating, ErrorHandler eh)
		throws XMLSupportException;

	/**
	 * specify validating and error handler
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in, boolean validating, ErrorHandler eh)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file, boolean validating, ErrorHandler eh, boolean namespaceAware)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri, boolean validating, ErrorHandler eh, boolean namespaceAware)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in, boolean validating, ErrorHandler eh, boolean namespaceAware)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware and Entity resolver
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(File file, boolean validating, ErrorHandler eh, boolean namespaceAware,
			EntityResolver er)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware and Entity resolver
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(String uri, boolean validating, ErrorHandler eh, boolean namespaceAware,
			EntityResolver er)
		throws XMLSupportException;

	/**
	 * Specify validating, error handler, namespaceAware and Entity resolver
	 * @see DOMSupport#parse(InputStream, ParserParameters)
	 */
	public abstract Document parse(InputStream in, boolean validating, ErrorHandler eh, boolean namespaceAware,
			EntityResolver er)
		throws XMLSupportException;

	/** Wrapper of new document to avoid underlying class dependence
	 *
	 * @return - new DOM document
	 */
	public abstract Document newDocument()
		throws XMLSupportRuntimeException;


	/**
	 * getChild and getChildren differ from the getDescendent pair, which alone declare
	 * IllegalArgumentException. It is unchecked, so callers are not forced to handle it.
	 */
	public abstract Node getChild(Node parent, String name);

	public abstract NodeList getChildren(Node parent, String name);

	public abstract Node getDescendent(Node parent, String name) throws IllegalArgumentException;

	public abstract NodeList getDescendents(Node parent, String name) throws IllegalArgumentException;

	/**
	 * Wrapper for most basic serialization:
	 *
	 * @param root - root for subtree serialization (note you can pass document to serialize the entire thing).
	 * @return - String containing the output
	 */
	public abstract String serialize(Node root);

	/**
	 * Serialization control
	 *
	 * @param root - root for subtree serialization (note you can pass document to serialize the entire thing).
	 * @param sp - serialization configuration
	 * @return - String containing the output
	 */
	public abstract String serialize(Node root, SerializerParameters sp);

	/**
	 * Serialization with indentation control
	 *
	 * @param root - root for subtree serialization (note you can pass document to serialize the entire thing).
	 * @param indent - whether to indent the output
	 * @return - String containing the output
	 */
	public abstract String serialize(Node root, boolean indent);
}
