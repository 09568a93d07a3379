package com.ralrerix.android.utils.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds XML by appending straight into one StringBuffer while tracking open elements on a
 * reusable stack. The current element always sits at index headPos + 1 in eltStack, so headPos is
 * -1 while a top-level element, or no element, is current.
 */
public class XMLBuilder
{
	/** Element structure used to maintain a stack of opened elements */
	protected class Element {
		/** tag name for the element */
		public String tagName;
		/** true if the element contains other sub-elements */
		public boolean hasChildren;
		/** true if the element contains text */
		public boolean hasText;
		/** true if the tag is closed */
		public boolean tagClosed;
		
		/**
		 * Constructor
		 * @param _tagName tag name for the element
		 */
		Element(String _tagName) {
			// Constructing an Element already writes its '<' and tag name to the builder's buffer.
			// This is why Element is an inner class bound to its builder.
			setTagName(_tagName);
		}
		
		/**
		 * @param _tagName tag name for the element when stack is used to reduce number of XMLBuilder.Element objects
		 */
		public void setTagName(String _tagName) {
			// Writes '<name' at once; attributes may follow until closeTag() adds '>'. The flags
			// are reset so a reused stack entry starts as a fresh, empty element.
			getRawBufferInternal().append('<').append(_tagName);
			tagName = _tagName;
			tagClosed = false;
			hasChildren = false;
			hasText = false; 
		}
		
		/**
		 * Close the openTag of the element adding '>' to the buffer
		 */
		public void closeTag() {
			// Only the first call writes '>'. Text, children and raw XML can each call this
			// without duplicating it.
			if (!tagClosed) {
				getRawBufferInternal().append('>');
				tagClosed = true;
			}
		}
		
		/**
		 * Close the whole element '&lt;/tag-name&gt;'
		 */
		public void close() {
			// If the start tag was never ended, no text or child was added, so the element is
			// written self-closing, e.g. '<a x="1"/>' instead of '<a x="1"></a>'.
			if (tagClosed)
				getRawBufferInternal().append('<').append('/').append(tagName).append('>');
			else
				getRawBufferInternal().append('/').append('>');
		}
	}
	
	/** Default size for the document buffer  */
	private static final int DEFAULT_BUFFSIZE = 1000;
	
	/** Initial size of the document buffer */
	int buffSize = DEFAULT_BUFFSIZE;   
	/** Final document buff */
	StringBuffer buffer;
	
	/** Opened elements stack */
	private List eltStack = new ArrayList(); 
	
	/** Stack head position */ 
	private int headPos = -1;
	
	/** true if the document should be encoded before returning */
	private boolean encode;
	/** true if the document was already encoded */
	private boolean encoded;
	
	/** A reference to current element */
	protected Element curElt = null;
	
	/** Entities substituting 'incompatible' characters */
	private static final String ENT_AMP = "&amp;";
	private static final String ENT_LT = "&lt;";
	private static final String ENT_GT = "&gt;";
	private static final String ENT_APOS = "&apos;";
	private static final String ENT_QUOT = "&quot;";
	
	/**
	 * @param _bufSize Initial size for the document buffer
	 * @param _encode Build encoded XML if set to true, will encode when getBuffer() is called
	 */
	public XMLBuilder(int _bufSize, boolean _encode) {
		// Negative sizes fall back to 1000; zero is passed on to the StringBuffer as is. The
		// buffer itself is created lazily.
		buffSize = _bufSize < 0 ? DEFAULT_BUFFSIZE : _bufSize;
		encode = _encode;
	}
	
	/**
	 * @param _buf Buffer for the XMLBuilder to use
	 * @param _encode Build encoded XML if set to true, will encode when getBuffer() is called
	 */
	public XMLBuilder(StringBuffer _buf, boolean _encode) {
		// A null buffer leaves the field unset, so getRawBufferInternal() creates one of 1000
		// chars on first use. A supplied buffer is written to directly, not copied.
		if (_buf!=null)
			buffer = _buf;
		encode = _encode;
	}
	
	/**
	 * Class constructor with default settings.
	 */
	public XMLBuilder() {
		this(DEFAULT_BUFFSIZE, false);
	}
	
	/**
	 * Class constructor with default settings.
	 */
	public XMLBuilder(int _bufSize) {
		this(_bufSize, false);
	}
	
	/**
	 * Class constructor with default settings.
	 */
	public XMLBuilder(StringBuffer _buf) {
		this(_buf, false);
	}

	/**
	 * Clears the text and the open-element state. Stack entries stay in eltStack and are reused by
	 * later addChildMixed() calls. With a caller-supplied buffer, this clears the caller's buffer
	 * as well.
	 */
	public void reset() {
		getRawBufferInternal().setLength(0);
		curElt = null;
		headPos = -1;
	}
	
	public void init(StringBuffer _buf) {
		// Passing the builder's own buffer leaves it empty, since reset() clears it before the
		// append.
		reset();
		getRawBufferInternal().append(_buf);
	}

	public void init(String _buf) {
		reset();
		getRawBufferInternal().append(_buf);
	}

	public boolean isEncode() {
		return encode;
	}
	
	/**
	 * Open the new child element in the current element
	 * @param tagName Name of new tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addChild(String tagName) throws XMLBuilderException
	{
		// check if current element has already text and throw exception
		if (curElt!=null && curElt.hasText)
			throw new XMLBuilderException("Can not add a child to the element " +
					"that already contains text.");
		return addChildMixed(tagName);		
	}
	
	/**
	 * Open the new child element in the current element
	 * @param tagName Name of new tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addChildMixed(String tagName) throws XMLBuilderException
	{
		// close current element if any and increase head position
		if (curElt != null) {
			// The parent's '>' must be written before the child's '<'. hasChildren later makes
			// addText() on the parent throw.
			curElt.closeTag();
			curElt.hasChildren = true;
			headPos++;
		}
		// if head element not created yet, create, else set tag name
		if (headPos + 1 == eltStack.size()) {
			curElt = new Element(tagName);
			eltStack.add(curElt);
		} else {
			// Entries above the current depth are left over from elements already closed.
			// setTagName() resets their flags, so one Element is not allocated per tag.
			curElt = (Element)eltStack.get(headPos+1);
			curElt.setTagName(tagName);
		}
		return this;
	}
	
	/**
	 * Open the new element tagName as a child of the existing element parentName 
	 * @param parentName Name of element which will be parent for new element
	 * @param tagName Name of new tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addChildTo(String parentName, String tagName) throws XMLBuilderException {
			// Leaves parentName open and current. If parentName is not open, every open element is
			// closed and then an exception is thrown.
			closeElements(parentName, false);
			addChild(tagName);
		return this;
	}
	
	/**
	 * Close the current element and open the new element as its sibling
	 * @param tagName Name of new tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addSibling(String tagName) throws XMLBuilderException
	{
		// Throws when no element is current. Closing a top-level element makes the new one another
		// top-level element.
		closeElement();
		addChildMixed(tagName);
		return this;
	}
	
	/**
	 * Open the new element tagName as the sibling of the
	 * existing element 'name'. All the elements up to and including
	 * 'name' are closed before the new element is opened.
	 * @param name Name of the element to which the sibling is added
	 * @param tagName Name of new tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addSiblingTo(String name, String tagName) throws XMLBuilderException
	{
		// Unlike addChildTo(), 'name' itself is closed, so the new element opens under name's
		// parent.
		closeElements(name, true);
		addChild(tagName);
		return this;
	}

	/**
	 * Add a double-quoted attribute whose value is XML encoded.
	 * @param name Name of the attribute
	 * @param value String value of the attribute that will be encoded
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public final XMLBuilder addAttribute(String name, String value) throws XMLBuilderException {
		return addAttribute(name, value, false);
	}
	
	/**
	 * Add an attribute whose value is XML encoded.
	 * @param name Name of the attribute
	 * @param value String value of the attribute that will be encoded
	 * @param singleQuot If true single-quote will be used as an attribute
	 * 			quote symbol instead of regular quot (in which case single
	 * 			quotes in the value are encoded as &amp;apos;, else double
	 * 			quotes are encoded as &amp;quot;)  
	 * @return reference to this XMLBuilder
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addAttribute(String name, String value, boolean singleQuot) throws XMLBuilderException {
		// Attributes are accepted only while the start tag is open. After text, a child or raw XML
		// has been added, this throws; it also throws with no current element.
		checkTagClosed();
		// A null value writes nothing, not even the attribute name.
		if (value!=null) {
			char qCh = singleQuot ? '\'' : '\"';
			String entity = singleQuot ? ENT_APOS : ENT_QUOT;
			StringBuffer buf = getRawBufferInternal();
			buf.append(' ').append(name).append('=').append(qCh);
			for (int i=0, len=value.length(); i<len; i++) {
				char ch = value.charAt(i);
				switch(ch) {
					case '&':
						buf.append(ENT_AMP); break;
					case '<':
						buf.append(ENT_LT); break;
					case '>':
						buf.append(ENT_GT); break;
					// CR, LF and tab become character references because XML parsers turn them
					// into spaces in attribute values. For example, "a\nb" is written as a&#x0A;b.
					case '\r':
						buf.append("&#x0D;");break;
					case '\n':
						buf.append("&#x0A;");break;
					case '\t':
						buf.append("&#x09;");
						break;
					default:
						// Only the chosen quote is escaped and the other kind is kept, e.g. with
						// double quotes, it's stays it's.
						if (ch==qCh)
							buf.append(entity);
						else
							buf.append(ch);
						break;
				}
			}
			buf.append(qCh);
		}
		return this;
	}
	
	public XMLBuilder addAttribute(String name, int value) throws XMLBuilderException {
		// Digits and '-' need no escaping, so the raw path is used.
		return addRawAttribute(name, String.valueOf(value), false);
	}
	
	// add int attribute with value 'value' unless value is -1
	public XMLBuilder addAttributeCond(String name, int value) throws XMLBuilderException {
		// -1 means no value and the attribute is omitted. Every other value, including 0 and other
		// negatives, is written.
		if (value!=-1) {
			addRawAttribute(name, String.valueOf(value), false);
		}
		return this;
	}
	
	/**
	 * Add double-quoted Boolean attribute with value set to '1'
	 * @param name Name of the attribute
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addBoolAttribute(String name) throws XMLBuilderException {
		return addRawAttribute(name, "1", false);
	}
	
	/**
	 * Add double-quoted Boolean attribute if value is true
	 * @param name Name of the attribute
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addBoolAttribute(String name, boolean value) throws XMLBuilderException {
		if (value) {
			addRawAttribute(name, "1", false);
		}
		return this;
	}
	
	/**
	 * Add Boolean attribute from a boolean value always. Difference
	 * from addBoolAttribute() is that regardless whether the value is true
	 * or false, the boolean attribute will be added
	 * @param name Name of the attribute
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addRequiredBoolAttribute(String name, boolean value) throws XMLBuilderException {
		if (value) {
			addRawAttribute(name, "1", false);
		} else addRawAttribute(name, "0", false);
		return this;
	}

	/**
	 * Add a double-quoted attribute. Raw method
	 * adds the value just as is without any XML encoding.
	 * @param name Name of the attribute
	 * @param value String value of the attribute, added unencoded
	 * @return reference to this XMLBuilder
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public final XMLBuilder addRawAttribute(String name, String value) throws XMLBuilderException {
		return addRawAttribute(name, value, false);
	}

	/**
	 * Add an attribute. Raw method
	 * adds the value just as is without any XML encoding.
	 * @param name Name of the attribute
	 * @param value String value of the attribute, added unencoded
	 * @param singleQuot If true single-quote will be used as an attribute
	 * 			quote symbol instead of regular quot
	 * @return reference to this XMLBuilder
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addRawAttribute(String name, String value, boolean singleQuot) throws XMLBuilderException {
		checkTagClosed();
		if (value!=null) {
			// The value is appended unescaped, so the caller must pass text that is already valid
			// inside the chosen quotes.
			int i = singleQuot ? '\'' : '\"';
			getRawBufferInternal().append(' ').append(name).append('=').append((char)i).append(value).append((char)i);
		}
		return this;
	}
	
	/**
	 * Add encoded text to the current element, closing the open tag if any.
	 * Fails if the element already has child elements.
	 * @param text Text to add to the current element
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addText(String text) throws XMLBuilderException {
		// A null text leaves the element untouched: its start tag still takes attributes and it
		// can close as '<tag/>'.
		if (text!=null) {
			// Must run before the append. It writes the '>' ending the start tag and throws if the
			// element already has children.
			setHasText(true);
			appendText(text);
		}
		return this;
	}
	
	/**
	 * Add encoded text to the current element, closing the open tag if any.
	 * Mixed content with child elements is allowed.
	 * @param text Text to add to the current element
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addTextMixed(String text) throws XMLBuilderException {
		if (text!=null) {
			// false skips the children check, but hasText is still set. A later addChild() here
			// throws, while addChildMixed() is allowed.
			setHasText(false);
			appendText(text);
		}
		return this;
	}
	
	/**
	 * Encodes this piece of text substituting
	 * entities for illegal XML chars and appends
	 * result to this builder's internal buffer
	 * @param text String to encode and add
	 */
	private void appendText(String text) {
		// Quotes need no entity in element content. '>' is escaped anyway, and CR becomes &#x0D;
		// so parser line-end handling keeps it. Example: 'a<b & c' becomes 'a&lt;b &amp; c'.
		for (int i=0, len=text.length(); i<len; i++) {
			char ch = text.charAt(i);
			StringBuffer buf = getRawBufferInternal();
			if (ch == '>') {
				buf.append(ENT_GT);
			} else if (ch == '<') {
				buf.append(ENT_LT);
			} else if (ch == '&') {
				buf.append(ENT_AMP);
			} else if (ch == '\r') {
				buf.append("&#x0D;");
			} else if (ch == '\n') {
				buf.append("&#x0A;");
			} else buf.append(ch);
		}		
	}

	/**
	 * Add RAW unencoded text to the current element, closing the open tag if any.
	 * Fails if the element already has child elements.
	 * @param text Text to add to the current element
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addRawText(String text) throws XMLBuilderException {
		// Same text and children rule as addText(), but the text is appended verbatim and null is
		// not skipped; StringBuffer appends it as "null".
		setHasText(true);
		getRawBufferInternal().append(text);
		return this;
	}
	
	/**
	 * Add RAW unencoded text to the current element, closing the open tag if any.
	 * Mixed content with child elements is allowed.
	 * @param text Text to add to the current element
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addRawTextMixed(String text) throws XMLBuilderException {
		setHasText(false);
		getRawBufferInternal().append(text);
		return this;
	}

	/**
	 * Add RAW unencoded XML to the current element, close open tag if any
	 * @param text Text to add to the current element
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addRawXML(String text) throws XMLBuilderException {
		// Only ends the start tag; hasText and hasChildren stay unchanged, so text and child
		// elements are both still accepted. With no current element, the XML lands at top level.
		if (curElt != null)
			curElt.closeTag();
		getRawBufferInternal().append(text);
		return this;
	}	
	
	/**
	 * Composite method can be used to add a complete tag with value
	 * e.g. &lt;tag&gt;value&lt;/tag&gt;. If the value has to be added with
	 * attributes or other more complex, it should be added with explicit
	 * method calls
	 * @param tag Name of the tag
	 * @param value Value of the tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addValueTag(String tag, int value) throws XMLBuilderException {
		return addValueTag(tag, String.valueOf(value));
	}
	
	/**
	 * Composite method can be used to add a complete tag with value
	 * e.g. &lt;tag&gt;value&lt;/tag&gt;. If the value has to be added with
	 * attributes or other more complex, it should be added with explicit
	 * method calls
	 * @param tag Name of the tag
	 * @param value Value of the tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addValueTag(String tag, float value) throws XMLBuilderException {
		// String.valueOf gives Java float formatting, e.g. 1.5f as '1.5' and 1e10f as '1.0E10'.
		return addValueTag(tag, String.valueOf(value));
	}

	/**
	 * Composite method can be used to add a complete tag with value
	 * e.g. &lt;tag&gt;value&lt;/tag&gt;. If the value has to be added with
	 * attributes or other more complex, it should be added with explicit
	 * method calls
	 * @param tag Name of the tag
	 * @param value Value of the tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addValueTag(String tag, String value) throws XMLBuilderException {
		// addChild() throws if the current element already holds text. A null value yields
		// '<tag/>', since no text ends the start tag.
		addChild(tag);
		addText(value);
		closeElement();		
		return this;
	}
	
	/**
	 * Composite method can be used to add a complete tag with value
	 * e.g. &lt;tag&gt;value&lt;/tag&gt;. If the value has to be added with
	 * attributes or other more complex, it should be added with explicit
	 * method calls
	 * @param value Boolean value of the tag
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder addValueTag(String tag, boolean value) throws XMLBuilderException {
		// Booleans use the same 1/0 form as the boolean attribute methods.
		return addValueTag(tag, value ? "1" : "0");
	}
	
	/**
	 * Close one element from the top of the stack and get
	 * the element below it as current, if it exists
	 * @return reference to this XMLBuilder 
	 */
	public XMLBuilder closeElement() throws XMLBuilderException
	{
		checkCurElt();
		// Writes '</tag>' or '/>' before moving down one level.
		curElt.close();
		// headPos >= 0 means a parent is open at that index; it becomes current and headPos drops
		// by one. At -1 the closed element was top-level.
		if (headPos >= 0) {
			curElt = (Element)eltStack.get(headPos--);
		} else {
			curElt = null;
		}		
		return this;
	}

	/**
	 * Close all elements in the stack right up to the element 'name'
	 * @param name Name of element to close up to (this element is closed only if inclusive, else just set to current)
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if the element is not found in the stack
	 */
	public XMLBuilder closeElements(String name, boolean inclusive) throws XMLBuilderException
	{
		// Closes from the innermost element outward, so the match is the innermost open element
		// with that name.
		while (curElt != null) {
			if (curElt.tagName.equals(name)) {
				// optionally close the element
				if (inclusive)
					closeElement();
				return this;
			}
			closeElement();
		}
		// Reached only after every open element has been closed, so the buffer already holds all
		// of their end tags when this throws.
		eltNotFound(name);
		return this;
	}
	
	/**
	 * Close all currently open elements
	 * @return reference to this XMLBuilder 
	 * @throws XMLBuilderException Thrown if any illegal operation is performed
	 */
	public XMLBuilder closeAll() throws XMLBuilderException
	{
		// Does nothing when no element is open.
		while (curElt != null)
			closeElement();
		return this;
	}

	/**
	 * Return the document buffer, encoded first if requested.
	 * If any elements are open, XMLBuilderException will be thrown.
	 * @return The StringBuffer containing this XML document
	 */
	public StringBuffer getBuffer() throws XMLBuilderException {
		// Any open element makes this throw, so only a document with all elements closed is
		// returned.
		if (curElt != null)
			throw new XMLBuilderException("The document contains un-closed elements");
		// Encoding runs once; the encoded flag keeps repeated calls from escaping '&' again, e.g.
		// turning &amp; into &amp;amp;.
		if (encode && !encoded) {
			encodeBuf();
			encoded = true;
		}
		return getRawBufferInternal();
	}
	
	/**
	 * Returns null instead of throwing while elements are still open.
	 */
	public String toString() {
		String s = null;
		try {
			s = getBuffer().toString();
		} catch(XMLBuilderException e) {;			
		}
		return s;
	}
	
	/**
	 * Takes the buffer and encodes all xml characters which are not valid as plain text
	 */
	private void encodeBuf() {
		// Escapes every markup character in the whole document, tags included, so the result is
		// escaped text. For example, <a x="1"/> becomes &lt;a x=&quot;1&quot;/&gt;.
		StringBuffer buf = getRawBufferInternal();
		char tmp;
		int lim = buf.length();
		int pos = 0;
		// Leaves about 10% room for entities, e.g. 1100 chars for a 1000-char document;
		// StringBuffer grows further when needed.
		StringBuffer sbResult = new StringBuffer(lim/10 + lim);
		 
		while(pos < lim) {
			tmp = buf.charAt(pos++);

			if (tmp == '\'') {
				sbResult.append(ENT_APOS);
			} else if (tmp == '\"') {
				sbResult.append(ENT_QUOT);
			} else if (tmp == '&') {
				sbResult.append(ENT_AMP);
			} else if (tmp == '<') {
				sbResult.append(ENT_LT);
			} else if (tmp == '>') {
				sbResult.append(ENT_GT);
			} else {
				sbResult.append(tmp);
			}
		}
		// replace the buffer contents with the encoded document
		buf.setLength(0);
		buf.append(sbResult);
	}
	
	/**
	 * Skips the open-element check and encoding, so partial documents can be read.
	 */
	public StringBuffer getRawBuffer() {
		return getRawBufferInternal();
	}
	
	/**
	 * Close the openTag of the current element adding '>'
	 * to the buffer
	 */
	protected void closeTag() throws XMLBuilderException {
		checkCurElt();
		curElt.closeTag();
	}
		
	/**
	 * Throw an exception if there is no current element available
	 */
	private void checkCurElt() throws XMLBuilderException {
		if (curElt == null)
			throw new XMLBuilderException("No current element available");
	}
	
	/**
	 * Throw an exception if the tag is already closed,
	 * is very often used, in methods which add attributes
	 * to the document.
	 */
	private void checkTagClosed() throws XMLBuilderException {
		checkCurElt();
		if (curElt.tagClosed)
			throw new XMLBuilderException("Can not add attribute as tag already closed");		
	}
	
	/**
	 * Set 'hasText' flag of the current element, with check for mixed contents
	 */
	private void setHasText(boolean noMixed) throws XMLBuilderException {
		checkCurElt();
		if (noMixed && curElt.hasChildren)
			throw new XMLBuilderException("Can not add text to the element " +
					"that already has child elements.");		
		
		// Ends the start tag before text is written; after this, attributes are no longer
		// accepted.
		curElt.closeTag();
		curElt.hasText = true;
	}
	
	/**
	 * Throw an exception if some method is called for element which doesn't exist
	 */
	private void eltNotFound(String name) throws XMLBuilderException {
		throw new XMLBuilderException("Element " + name + " not found in the stack");
	}
	
	/**
	 * Just a utility method prints the buffer
	 */
	public void printBuffer() {
		System.out.println(getRawBufferInternal());
	}
	
	public XMLBuilder addRawXML(StringBuffer text) throws XMLBuilderException {
		if (curElt != null)
			curElt.closeTag();
		getRawBufferInternal().append(text);
		return this;
	}

	public XMLBuilder append(XMLBuilder builder) throws XMLBuilderException {
		// getBuffer() throws if the other builder still has open elements. If that builder was
		// built with encoding on, its buffer is encoded in place first.
		addRawXML(builder.getBuffer());
		return this;
	}	

	/**
	 * Returns the document buffer, creating it on first use
	 */
	protected StringBuffer getRawBufferInternal() {
		// Created lazily so the buffer-taking constructor can supply it. All writes, including
		// those from Element, go through here.
		if (buffer==null)
			buffer = new StringBuffer(buffSize);
		return buffer;
	}
}
