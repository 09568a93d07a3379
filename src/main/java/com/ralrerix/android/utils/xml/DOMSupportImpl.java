/*
 * Builds DOM trees from strings, streams and files, writes nodes back out as text, and looks up
 * nodes by name or by a small slash-separated path syntax. Each parse overload fills in defaults
 * and hands off to the overload that takes a ParserParameters. That overload creates a fresh
 * factory and builder on every call, so no parser state is shared between calls. Serialization
 * copies the SerializerParameters entries onto an identity Transformer. Path lookups are split
 * into steps by the public getDescendents, which passes the step list to a private recursive
 * walker that returns its matches in a MyNodeList.
 */
package com.ralrerix.android.utils.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class DOMSupportImpl extends DOMSupport {

    final private static String CLASS_NAME = "com.ralrerix.utils.xml.DOMSupportImpl";

    // System id given to the parsed input sources
    final private static String BASE_URI = "";

    // Parser features that make the parser load external entities and DTDs
    final private static String[] EXTERNAL_ENTITY_FEATURES = {
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    };
    
    /**
     * The short overloads each add one default and delegate onward: not validating, no error
     * handler, not namespace aware and no entity resolver, ending in the ParserParameters
     * overload.
     */
    public Document parse(String xmlString) throws XMLSupportException {
        return parse(xmlString, false, null);
    }

    public Document parse(String xmlString, boolean isValidating) throws XMLSupportException {
        return parse(xmlString, isValidating, null);
    }

    public Document parse(String xmlString, boolean isValidating, ErrorHandler errorHandler) throws XMLSupportException {
        return parse(xmlString, isValidating, errorHandler, false);
    }

    public Document parse(String xmlString, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware) throws XMLSupportException {
        return parse(xmlString, isValidating, errorHandler, namespaceAware, null);
    }
    
    public Document parse(String xmlString, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware, EntityResolver entityResolver) throws XMLSupportException {
        // Packs the four settings into a ParserParameters, so string input is always configured by
        // a single code path.
        return parse(xmlString, getParserParameters(isValidating, errorHandler, namespaceAware, entityResolver));
    }

    public Document parse(String xmlString, ParserParameters parameters) throws XMLSupportException {
        // A new factory is created on each call, so settings made here never carry over into other
        // parses.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // A null parameters object falls back to the ParserParameters defaults: non-validating,
        // not namespace aware, no handler and no resolver.
        if(parameters == null) parameters = new ParserParameters();
        dbf.setValidating(parameters.isValidating());
        dbf.setNamespaceAware(parameters.isNamespaceAware());
        // Without a resolver, the external entity and DTD features are switched off. With one, the
        // parser keeps its defaults so that references can reach the resolver.
        if (parameters.getEntityResolver() == null)
            disableExternalEntities(dbf);
        DocumentBuilder docBuilder = null;
        try {
            // The error handler and entity resolver are per-builder settings, so they can only be
            // attached once the builder exists.
            docBuilder = dbf.newDocumentBuilder();
            if (parameters.getErrorHandler() != null)
                docBuilder.setErrorHandler(parameters.getErrorHandler());
            // although we don't always have an InputSource that is wrapping a URI it doesn't hurt to have
            // the entity resolver set
            if (parameters.getEntityResolver() != null)
                docBuilder.setEntityResolver(parameters.getEntityResolver());
        } catch (ParserConfigurationException pce) {
            // Configuration failures are reported as a checked XMLSupportException that carries
            // only the localized message.
            throw new XMLSupportException(pce.getLocalizedMessage());
        }
        StringReader sr = new StringReader(xmlString);
        InputSource is = new InputSource(sr);
        is.setSystemId(BASE_URI); 
        try {
            return docBuilder.parse(is);
        } catch (IOException ioe) {
            throw new XMLSupportException(ioe.getLocalizedMessage());
        } catch (SAXException saxe) {
            // When the SAXException wraps another exception, the inner exception's message is
            // reported instead of the wrapper's.
            throw new XMLSupportException(saxe.getException() != null ? saxe.getException().getLocalizedMessage() : saxe.getLocalizedMessage());
        }
    }

    /**
     * The stream overloads fill in defaults the same way as the string ones and end in the
     * ParserParameters overload.
     */
    public Document parse(InputStream stream) throws XMLSupportException {
        return parse(stream, false, null);
    }

    public Document parse(InputStream stream, boolean isValidating) throws XMLSupportException {
        return parse(stream, isValidating, null);
    }

    public Document parse(InputStream stream, boolean isValidating, ErrorHandler errorHandler) throws XMLSupportException {
        return parse(stream, isValidating, errorHandler, false);
    }

    public Document parse(InputStream stream, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware) throws XMLSupportException {
        return parse(stream, isValidating, errorHandler, namespaceAware, null);
    }

    public Document parse(InputStream stream, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware, EntityResolver entityResolver) throws XMLSupportException {
        return parse(stream, getParserParameters(isValidating, errorHandler, namespaceAware, entityResolver));
    }
    
    /**
     * Uses the same setup as the string parse. Only the input differs: the stream is wrapped in an
     * InputSource instead of a StringReader.
     */
    public Document parse(InputStream stream, ParserParameters parameters) throws XMLSupportException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        if(parameters == null) parameters = new ParserParameters();
        dbf.setValidating(parameters.isValidating());
        dbf.setNamespaceAware(parameters.isNamespaceAware());
        if (parameters.getEntityResolver() == null)
            disableExternalEntities(dbf);
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = dbf.newDocumentBuilder();
            if (parameters.getErrorHandler() != null)
                docBuilder.setErrorHandler(parameters.getErrorHandler());
            // although we don't always have an InputSource that is wrapping a URI the parser needs to be able to resolve references
            // found in the XML document
            if (parameters.getEntityResolver() != null)
                docBuilder.setEntityResolver(parameters.getEntityResolver());
        } catch (ParserConfigurationException pce) {
            throw new XMLSupportException(pce.getLocalizedMessage());
        }
        try {
            InputSource source = new InputSource(stream);
            source.setSystemId(BASE_URI);
            return docBuilder.parse(source);
        } catch (IOException ioe) {
            throw new XMLSupportException(ioe.getLocalizedMessage());
        } catch (SAXException saxe) {
            Exception wrappedException = saxe.getException();
            throw new XMLSupportException(wrappedException != null ? wrappedException.getLocalizedMessage() : saxe.getLocalizedMessage());
        }
    }
    
    /**
     * The File overloads follow the same chain of defaults as the string and stream overloads.
     */
    public Document parse(File f) throws XMLSupportException {
        return parse(f, false, null);
    }

    public Document parse(File f, boolean isValidating) throws XMLSupportException {
        return parse(f, isValidating, null);
    }

    public Document parse(File f, boolean isValidating, ErrorHandler errorHandler) throws XMLSupportException {
        return parse(f, isValidating, errorHandler, false);
    }

    public Document parse(File f, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware) throws XMLSupportException {
        return parse(f, isValidating, errorHandler, namespaceAware, null);
    }
    
    public Document parse(File f, boolean isValidating, ErrorHandler errorHandler,
                          boolean namespaceAware, EntityResolver entityResolver) throws XMLSupportException {
        return parse(f, getParserParameters(isValidating, errorHandler, namespaceAware, entityResolver));
    }
    
    /**
     * Unlike the string and stream versions, every failure here, including configuration errors,
     * surfaces as the unchecked XMLSupportRuntimeException.
     */
    public Document parse(File f, ParserParameters parameters) throws XMLSupportRuntimeException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        if(parameters == null) parameters = new ParserParameters();
        dbf.setValidating(parameters.isValidating());
        dbf.setNamespaceAware(parameters.isNamespaceAware());
        if (parameters.getEntityResolver() == null)
            disableExternalEntities(dbf);
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = dbf.newDocumentBuilder();
            if (parameters.getErrorHandler() != null)
                docBuilder.setErrorHandler(parameters.getErrorHandler());
            // although we don't always have an InputSource that is wrapping a URI it doesn't hurt to have
            // the entity resolver set
            if (parameters.getEntityResolver() != null)
                docBuilder.setEntityResolver(parameters.getEntityResolver());
        } catch (ParserConfigurationException pce) {
            throw new XMLSupportRuntimeException(pce.getLocalizedMessage());
        }
        try {
            // The file is handed straight to the builder, so the BASE_URI system id used by the
            // other two inputs is not set here.
            return docBuilder.parse(f);
        } catch (IOException ioe) {
            throw new XMLSupportRuntimeException(ioe.getLocalizedMessage());
        } catch (SAXException saxe) {
            throw new XMLSupportRuntimeException(saxe.getException() != null ? saxe.getException().getLocalizedMessage() : saxe.getLocalizedMessage());
        }
    }

    /**
     * Serializes the node without indentation.
     */
    public String serialize(Node n) throws XMLSupportRuntimeException {
        return serialize(n, false);
    }

    public String serialize(Node n, boolean indent) throws XMLSupportRuntimeException {
        SerializerParameters params = new SerializerParameters();
        // A true indent maps to an indentation of 2 and false maps to 0. Any other width needs the
        // SerializerParameters overload.
        params.setIndentation(indent ? 2 : 0);
        return serialize(n, params);
    }

    /**
     * Runs an identity transform from a DOMSource over the node into a StringWriter, so the result
     * is the node's markup as one string.
     */
    public String serialize(Node n, SerializerParameters parameters) throws XMLSupportRuntimeException {
        // A null parameters object becomes a fresh SerializerParameters with its own defaults.
        if(parameters == null) parameters = new SerializerParameters();
        StringWriter strWriter = new StringWriter();
        try {
            DOMSource source = new DOMSource(n);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer idTrans = tf.newTransformer();

            // Copy every stored output property to the transformer
            Iterator keys = parameters._list.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = (String) parameters._list.get(key);
                // Goes through setOutputProperty so that an unsupported property name is skipped
                // instead of aborting the whole serialization.
                setOutputProperty(idTrans, key, value);
            }
            idTrans.transform(source, new StreamResult(strWriter));
        } catch (TransformerConfigurationException tce) {
            // Both configuration and transform failures are rethrown unchecked, with the original
            // exception attached as the cause.
            throw new XMLSupportRuntimeException(tce);
        } catch (TransformerException te) {
            throw new XMLSupportRuntimeException(te);
        }
        
        return strWriter.toString();
    }

    /**
     * Set an output property. Should an IllegalArgumentException occur it will be caught and ignored.
     */
    private static void setOutputProperty(Transformer t, String name, String value) {
        try {
            t.setOutputProperty(name, value);
        } catch (IllegalArgumentException iae) {
            // unsupported properties are ignored
        }
    }

    /**
     * Keep the parser from loading external entities and external DTDs. Features the parser
     * does not support are ignored.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        // Each feature is set separately, so a parser that lacks one of them still gets the others
        // turned off.
        for (int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++) {
            try {
                dbf.setFeature(EXTERNAL_ENTITY_FEATURES[i], false);
            } catch (ParserConfigurationException pce) {
                // unsupported features are ignored
            }
        }
    }
 
    
    /**
     * Creates an empty Document from a builder with default factory settings. A configuration
     * failure is rethrown unchecked.
     */
    public Document newDocument() throws XMLSupportRuntimeException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            throw new XMLSupportRuntimeException(pce);
        }
        return db.newDocument();
    }

    /**
     * Returns the first element child whose node name equals nodeName, scanning the children in
     * order. Text, comment and other non-element children are skipped, and null is returned when
     * nothing matches.
     */
    public Node getChild(Node contextNode, String nodeName) {
        if (contextNode == null)    // no point to go further...
        {
            return null;
        }
        NodeList children = contextNode.getChildNodes();
        for (int a = 0; a < children.getLength(); a++) {
            Node child = children.item(a);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // equals is called on nodeName, so nodeName must not be null once the context node
                // has children.
                if (nodeName.equals(child.getNodeName())) {
                    return child;
                }
            }
        }
        return null;
    }
    
    /**
     * Collects every matching element child into a MyNodeList in document order. A null context
     * gives null, but no matches give an empty list.
     */
    public NodeList getChildren(Node contextNode, String nodeName) {
        if (contextNode == null)    // no point to go further...
            return null;
            
        MyNodeList nl = new MyNodeList();
        NodeList children = contextNode.getChildNodes();
        
        for (int a = 0; a < children.getLength(); a++) {
            Node child = children.item(a);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (nodeName.equals(child.getNodeName())) {
                    nl.add(child);
                }
            }
        }
        
        return nl;
    }

    public NodeList getDescendents(Node contextNode, String reducedXPath) {
        // A null context or a null path gives an empty list, never null.
        if(contextNode == null || reducedXPath == null) return new MyNodeList();

        boolean startAtRoot = false;
        int currentPosition = 0;
        // At most one leading '/' and then one '.' are consumed. So '/a', './a' and '/./a' all
        // reach the step loop at either a name or a slash.
        if (currentPosition < reducedXPath.length() && reducedXPath.charAt(currentPosition) == '/') {
            // skip this one, since we already are at the root
            startAtRoot = true;
            currentPosition++;
        }
        if (currentPosition < reducedXPath.length() && reducedXPath.charAt(currentPosition) == '.') {
            // skip this one too, since we already are at the context node
            currentPosition++;
        }

        // now we should only have the "relative-path" (in XPath spec) part of the string.
        // so we can parse this as usual.

        StringBuffer currentStr = new StringBuffer();
        char currentChar;

        ArrayList pathList = new ArrayList(); // Contains strings which are separated by '/'
        // resolves these cases:
        //    node1/node2 , node1/@foo ,  @foo , node1/text() , text()

        while (currentPosition < reducedXPath.length()) {
            currentChar = reducedXPath.charAt(currentPosition);
            // Empty segments are dropped, so 'a//b' splits into ['a','b'] and is matched as a
            // direct child path, not as a descendant search.
            if (currentChar == '/') {
                if (currentStr.length() != 0) { // if currentStr.length is 0 then it could be "//"
                    pathList.add(currentStr.toString());
                    currentStr.setLength(0);
                }
            } else if (currentChar == '(') {
                // text() is recognised only when '(' is directly followed by ')' and the collected
                // name is exactly 'text'. The extra increment here and the one at the end of the
                // loop together skip the ')'.
                if (currentPosition + 1 < reducedXPath.length()
                    && reducedXPath.charAt(currentPosition + 1) == ')') {
                    // to resolve the case for "text()" reduced string

                    if (!"text".equals(currentStr.toString())) {
                        throw new IllegalArgumentException("Character '(' only"
                                                           + " supported if used as part of text() in reduced XPath");
                    }

                    pathList.add("text()"); // add directly !
                    currentStr.delete(0, currentStr.length());
                    currentPosition++;
                    // skip the ')' char as well
                }
            } else if (currentChar == ']' || currentChar == '[' || currentChar == '=') {
                // Predicates and comparisons are rejected with an IllegalArgumentException before
                // any node is visited.
                throw new IllegalArgumentException("Characters {'[', ']', '=' not supported in reduced XPath");
            } else // a character
            {
                currentStr.append(currentChar);
            }
            currentPosition++;

        } // end of while-loop

        // The last step has no trailing slash, so it is stored here. Every stored step is
        // non-empty, which the charAt(0) test in the walker relies on.
        if (currentStr.length() > 0) {
            // add the item to path.
            pathList.add(currentStr.toString());
        }

        NodeList resultNL;
        // A path made only of '/', '.' and slashes produces no steps, and so returns an empty
        // list.
        if (pathList.size() == 0) {
            resultNL = new MyNodeList(); // return empty list
        } else {
            if (startAtRoot) {
                // we need to check the root node and if it fits, do the same
                // as below.
                // "/" is relative to the root node
                Node rootNode;
                // For a node that is not a Document, the root is reached through its owner
                // document, so an absolute path is evaluated from the same root wherever the
                // context node sits.
                if (!(contextNode instanceof org.w3c.dom.Document)) {
                    rootNode = contextNode.getOwnerDocument()
                        .getDocumentElement();
                } else {
                    rootNode = ((Document) contextNode).getDocumentElement();
                }
                // With a leading '/', the first step must name the root element itself, and the
                // walk resumes at level 1. For '/root' alone, the walker immediately returns the
                // root element.
                if (pathList.get(0).equals(rootNode.getNodeName())) {
                    resultNL = getDescendents(rootNode, pathList, 1);
                }
                else {
                    // no match. return the empty list
                    resultNL = new MyNodeList();
                    return resultNL;
                }
            } else {
                // start at one level below
                resultNL = getDescendents(contextNode, pathList, 0);
            }
            // The walker returns null when a step finds nothing, and that null is turned into an
            // empty list here.
            if (resultNL == null) {
                resultNL = new MyNodeList(); // return empty list
            }
        }
        return resultNL;
    }

    /**
     * Returns the first node the walk produced, or null when nothing matched. Syntax errors in the
     * path still throw from getDescendents.
     */
    public Node getDescendent(Node contextNode, String reducedXPath) {
        NodeList nl = getDescendents(contextNode, reducedXPath);
        return nl.getLength() > 0 ? nl.item(0) : null;
    }


    //
    // PRIVATE FUNCTIONS
    //


    private NodeList getDescendents(Node contextNode, ArrayList pathList, int currentLevel) {
        // A recursive walker that matches pathList[currentLevel] against contextNode and returns
        // the matches of the remaining steps, or null when this step matches nothing. Results are
        // appended depth-first, in child order.
        MyNodeList result;
        // Reached only when the walker is called past the last step, as for '/root', where the
        // context node itself is the result.
        if (currentLevel >= pathList.size()) {
            // we have reached the end
            result = new MyNodeList();
            result.add(contextNode);
        } else {
            // we have some work to do
            String nodeName = (String) pathList.get(currentLevel);
            boolean isText = "text()".equals(nodeName);
            // Steps are never empty, so charAt(0) cannot go out of range.
            boolean isAttribute = (nodeName.charAt(0) == '@');

            // An attribute step is looked up on the context node and does not recurse, so any
            // steps after it are not applied. A node without attributes, or without that
            // attribute, gives null.
            if (isAttribute) {
                String attrName = nodeName.substring(1); // "foo"
                // we are looking for an attribute...
                NamedNodeMap nnm = contextNode.getAttributes();
                Node n = nnm != null ? nnm.getNamedItem(attrName) : null;
                if (n != null) {
                    result = new MyNodeList();
                    result.add(n);
                } else
                    result = null;
            } else {
                if (isText) {
                    // normalizing the nodes of this node.
                    // this will merge the text-child-nodes of the
                    // current node (this is normally done by the parser,
                    // however if the dom has been modified it would require
                    // an iteration over all sub-nodes to find those text nodes.
                    contextNode.normalize();
                }
                NodeList childNodes = contextNode.getChildNodes();
                result = null;
                for (int a = 0; a < childNodes.getLength(); a++) {
                    Node childNode = childNodes.item(a);
                    if (isText) {
                        if (childNode.getNodeType() == Node.TEXT_NODE) {
                            if (result == null) result = new MyNodeList();
                            result.add(childNode);
                            // After normalize, there should be only one
                            // TEXT_NODE
                            break;
                        }
                    } else {
                        // Name steps are compared with getNodeName, which for elements is the
                        // qualified name, including any prefix.
                        if (nodeName.equals(childNode.getNodeName())) {
                            if (result == null) result = new MyNodeList();
                            if (currentLevel >= pathList.size() - 1) {
                                // we are at the last node => don't make a recursion
                                result.add(childNode);
                            } else {
                                // we got more to do...
                                NodeList tmpNodeList = getDescendents(childNode, pathList, currentLevel + 1);
                                // A null from a deeper level means nothing matched below this
                                // child, so nothing is merged for it.
                                if (tmpNodeList != null) result.merge(tmpNodeList);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Store passed in parameters into a ParserParameters object
     * 
     * @return parameters
     */
    private ParserParameters getParserParameters(boolean isValidating, ErrorHandler errorHandler,
                                                 boolean namespaceAware, EntityResolver entityResolver) {
        ParserParameters parameters = new ParserParameters();
        parameters.setIsValidating(isValidating);
        parameters.setErrorHandler(errorHandler);
        parameters.setIsNamespaceAware(namespaceAware);
        parameters.setEntityResolver(entityResolver);
        
        return parameters;
    }
    
    /**
     * A NodeList backed by an ArrayList of node references added while the result was built.
     * Unlike a DOM child list, it does not change when the tree is modified later.
     */
    static class MyNodeList implements NodeList {
        private ArrayList internalList;

        MyNodeList() {
            internalList = new ArrayList();
        }

        void add(Node n) {
            internalList.add(n);
        }

        /**
         * Appends every node of nl in its order and keeps duplicates.
         */
        void merge(NodeList nl) {
            for (int a = 0; a < nl.getLength(); a++) {
                internalList.add(nl.item(a));
            }
        }

        public int getLength() {
            return internalList.size();
        }

        public Node item(int index) {
            return (Node) internalList.get(index);
        }
    }
    

}
