/*
 * Concrete SAXSupport that owns one JAXP parser and its XMLReader per instance and limits which
 * external entities the reader may load. Parsing from a string, a file or an InputSource all ends
 * in the InputSource overload, which installs the caller's handler on the reader. During a parse,
 * a handler can hand control to a nested handler with pushContentHandler and take it back with
 * popContentHandler. The displaced handlers are kept in a list used as a stack, and endDocument
 * checks that this list is empty.
 */
package com.ralrerix.android.utils.xml;

import com.ralrerix.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAXSupport implementation backed by a JAXP SAX parser. Keeps a stack of
 * content handlers so that nested handlers can be pushed and popped.
 */
class SAXSupportImpl extends SAXSupport {
	private SAXParser saxParser = null;

	private XMLReader xmlReader = null;

	/**
	 * Stack of handlers displaced by pushContentHandler, with the last element on top; each push
	 * adds the reader's current handler here.
	 */
	private ArrayList handlers = new ArrayList();

	/**
	 * While this is false, dump returns at once and no XML is written to disk.
	 */
	private static boolean DUMP_XML_ON_ERROR = false;
	private static final String CLASSNAME = "com.ralrerix.utils.xml.SAXSupportImpl";
    /**
     * Creates the sax parser and the xml reader from the factory passed by
     * argument. External entities are only resolved for local DTD files.
     */
	SAXSupportImpl(SAXParserFactory saxParserFactory) throws SAXException,
			ParserConfigurationException {
		this.saxParser = saxParserFactory.newSAXParser();
		this.xmlReader = this.saxParser.getXMLReader();
		// Accepts only system ids that end in .dtd and use the file scheme: file:/tmp/a.dtd
		// resolves, while file:/tmp/a.ent, or an http URI ending in .dtd, fails with an
		// IOException that aborts the parse.
		xmlReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				if (systemId == null || !systemId.endsWith(".dtd") || !isLocalFile(systemId)) {
					throw new IOException("Invalid external entity");
				}
				return new InputSource(systemId);
			}
		});
	}

	private static boolean isLocalFile(String systemId) {
		try {
			// The scheme comparison ignores case; a relative id has no scheme and yields false, as
			// does an id that the URI parser rejects.
			return "file".equalsIgnoreCase(new URI(systemId).getScheme());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	SAXSupportImpl(SAXParserFactory saxParserFactory, final Set<String> allowEntityPath) throws SAXException,
    ParserConfigurationException {
    this.saxParser = saxParserFactory.newSAXParser();
    this.xmlReader = this.saxParser.getXMLReader();
    // only external entities listed in allowEntityPath are resolved
    xmlReader.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId)
              throws SAXException, IOException {
        // Unlike the other constructor, this one accepts only an exact string match against the
        // given set; neither the extension nor the scheme is checked.
        if (!allowEntityPath.contains(systemId)) {
          throw new IOException("Invalid external entity");
        }
        return new InputSource(systemId);
      }
    });
  }

	/**
	 * @return Returns the saxParser.
	 */
	public SAXParser getParser() {
		return this.saxParser;
	}

	/**
	 * @return Returns the xmlReader.
	 */
	public XMLReader getXMLReader() {
		return this.xmlReader;
	}

	/**
	 * @param xmlStr
	 * @param contentHandler
	 * @throws SAXException
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String xmlStr, ContentHandler contentHandler)
			throws SAXException {

		// When StringUtils.isEmpty reports the input empty, nothing is parsed and the handler is
		// never installed.
		if (StringUtils.isEmpty(xmlStr) == false) {
			try {
				StringReader sr = new StringReader(xmlStr);
				BufferedReader bfr = new BufferedReader(sr);
				InputSource iSrc = new InputSource(bfr);
				parse(iSrc, contentHandler);
			} catch (IOException ex) {
				// An IOException is turned into an unchecked RuntimeException that carries only
				// its message.
				throw new RuntimeException(ex.getMessage());
			} catch (SAXException e) {
				// The failing text is dumped before the exception is rethrown unchanged.
				dump(xmlStr);
				throw e;
			} catch (RuntimeException e) {
				dump(xmlStr);
				throw e;
			}
		}
	}

    private static void dump(String xmlStr) {
    	if(DUMP_XML_ON_ERROR == false) {
    		return;
    	}
        FileWriter fw = null;
        try {
            int count = 1;
            String parentDir = System.getProperty("java.io.tmpdir");
            File f = new File(parentDir, "error" + count + ".xml");
            // Picks the first unused name: if error1.xml and error2.xml already exist in the temp
            // directory, the text goes to error3.xml.
            while (f.exists()) {
                count++;
                f = new File(parentDir, "error" + count + ".xml");
            }

            fw = new FileWriter(f);
            fw.write(xmlStr);

        } catch (Throwable e) {
        	// ignore
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Throwable e) {
                }
            }
        }
    }
    
	/**
	 * @param xmlFile
	 * @param contentHandler
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(File xmlFile, ContentHandler contentHandler)
			throws SAXException, IOException {
		FileReader fr = new FileReader(xmlFile);
		BufferedReader bfr = new BufferedReader(fr);
		InputSource iSrc = new InputSource(bfr);
		parse(iSrc, contentHandler);
	}

	/**
	 * @param iSrc
	 * @param contentHandler
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(InputSource iSrc, ContentHandler contentHandler)
			throws SAXException, IOException {
		// Giving an AbstractHandler a link to this instance lets it call pushContentHandler and
		// popContentHandler from its callbacks.
		if (contentHandler instanceof AbstractHandler) {
			((AbstractHandler) contentHandler).parser = this;
		}
		this.xmlReader.setContentHandler(contentHandler);
		this.xmlReader.parse(iSrc);
	}

	public void pushContentHandler(AbstractHandler contentHandler) {
		contentHandler.parser = this;
		pushContentHandler((ContentHandler) contentHandler);
	}

	public void pushContentHandler(ContentHandler contentHandler) {
		// The current handler is saved so it can be restored later, so parse must already have set
		// one.
		if (this.xmlReader.getContentHandler() == null) {
			throw new IllegalStateException(
					"The parse method must always be called before this one");
		}
		this.handlers.add(this.xmlReader.getContentHandler());
		this.xmlReader.setContentHandler(contentHandler);
	}

	/*
	 * @see com.ralrerix.android.utils.xml.SAXSupport#popContentHandler(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public ContentHandler popContentHandler(String tag, String namespace,
			String name) throws SAXException, IllegalStateException {
		ContentHandler curHandler;
		ContentHandler newHandler;

		int sz = this.handlers.size();
		if (sz == 0) {
			throw new IllegalStateException("The handler stack is empty");
		}
		curHandler = this.xmlReader.getContentHandler();

		// Example: parse with A, push B, then push C; this leaves [A, B] stacked and C current.
		// Popping restores B, calls B.endElement with the three given values so that B sees the
		// close of the element that began C's part, and returns C.
		newHandler = (ContentHandler) this.handlers.remove(sz - 1);
		newHandler.endElement(tag, namespace, name);
		this.xmlReader.setContentHandler(newHandler);
		return curHandler;
	}

	void endDocument() {
		// Handlers still on the stack at the end of the document mean a nested handler was never
		// popped; unexpectedEndDocument always throws an IllegalStateException naming the current
		// handler's class.
		if (this.handlers.size() > 0) {
			SAXSupport.unexpectedEndDocument(this.xmlReader.getContentHandler());
		}
	}
	
}
