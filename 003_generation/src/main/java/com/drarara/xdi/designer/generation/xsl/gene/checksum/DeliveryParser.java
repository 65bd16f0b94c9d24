/*
 * Turns a delivery XML stream into a DeliveryChecksumNode tree with a SAX handler, dropping what
 * the configuration marks as irrelevant. ParserConfiguration reads a properties source that lists
 * ignored elements, ignored attributes per element and the attribute names that key each element.
 * parse feeds the stream through DeliveryContentHandler, which keeps a stack of open kept nodes
 * and a separate stack of open ignored elements, and returns the root node. Text made only of
 * whitespace is discarded, so indentation changes do not alter the result.
 */
package com.drarara.xdi.designer.generation.xsl.gene.checksum;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a XML Delivery to discard non semantic changes like indentation or
 * attributes order
 */
@Deprecated
public class DeliveryParser {

	/**
	 * Holds the state of a single parse; parse creates a new handler on each call.
	 */
	class DeliveryContentHandler implements ContentHandler {
		ParserConfiguration conf;
		Stack<DeliveryChecksumNode> stack = new Stack<DeliveryChecksumNode>();
		/**
		 * Names of the ignored elements that are currently open. While this stack is not empty,
		 * text is not buffered.
		 */
		Stack<String> ignoredStack = new Stack<String>();
		DeliveryChecksumNode root;
		/**
		 * Collects text between element boundaries, because SAX may deliver one run of text across
		 * several characters calls.
		 */
		StringBuffer buf = null;

		public DeliveryContentHandler(ParserConfiguration conf) {
			this.conf = conf;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			
			// Text seen before this tag belongs to the enclosing node, so it is attached before
			// the new node is pushed.
			flushText();
			if (!conf.isIgnoredElement(qName)) {
				final DeliveryChecksumNode current = new DeliveryChecksumNode(
						qName, conf.getAttributeKeyOrder(qName));
				for (int i = 0; i < atts.getLength(); i++) {
					String n = atts.getLocalName(i);
					if (!conf.getIgnoredAttribute(qName).contains(n)) {
						current.setAttribute(n, atts.getValue(n));
					}
				}
				// A kept element nested inside an ignored one attaches to the nearest kept
				// ancestor, because ignored elements never reach the node stack.
				if (!stack.isEmpty()) {
					stack.peek().addChildren(current);
				}else{
					root=current;
				}
				stack.push(current);
			} else {
				ignoredStack.push(qName);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// An ignored element only pops its own stack; no text was buffered while it was open.
			if(conf.isIgnoredElement(qName)){
				ignoredStack.pop();
			}else{
				flushText();
				stack.pop();
			}
		}

		private void flushText() {
			// Whitespace-only text is dropped. Otherwise the whole run, including its surrounding
			// whitespace, is appended to the node on top of the stack.
			if(buf!=null && buf.length()>0 && !stack.isEmpty()){
				String s = buf.toString();
				buf=null;
				for(char c : s.toCharArray()){
					if(!Character.isWhitespace(c)){
						stack.peek().appendToContent(s);
						break;
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(ignoredStack.isEmpty()){
				if(buf==null){
					buf=new StringBuffer();
				}
				buf.append(ch, start, length);

			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}

	}
	/**
	 * Object that is the configuration of the parser.
	 * It mostly just indicates weither elements or attributes are ignored or
	 * used and what is the attribute order to indicate it is a key or an index
	 */
	public static class ParserConfiguration {
		private Map<String, Set<String>> ignoredAttributesPerElementName = new HashMap<String, Set<String>>();
		private Map<String, List<String>> elementOrderKey = new HashMap<String, List<String>>();
		private Set<String> ignoredElements = new HashSet<String>();

		/**
		 * Loads the configuration from the properties resource that sits beside DeliveryParser.
		 */
		public ParserConfiguration() throws Exception {
			this(new BufferedInputStream( DeliveryParser.class.getResourceAsStream("deliveries-checksum-configuration.properties") )); //$NON-NLS-1$
		}

		
		public ParserConfiguration( InputStream is  ) throws Exception {
			final Properties p = new Properties();
			try{
				// The stream is closed even when loading fails.
				p.load(is);
			}finally{
				is.close();
			}
			
			String[] k;
			for (Object o : p.keySet()) {
				// The ignoredElements key holds a comma list of element names to skip entirely,
				// together with their text.
				if("ignoredElements".equals(o)){ //$NON-NLS-1$
					ignoredElements.addAll(Arrays.asList(p.getProperty((String) o).split(","))); //$NON-NLS-1$
					continue;
				}
				// Other keys are split on dots into a kind and an element name. For example,
				// elementKey.column=name,id maps column to [name, id]. Keys that share the same
				// second segment are merged, and keys of other kinds are skipped.
				k = ((String) o).split("\\."); //$NON-NLS-1$
				if ("elementKey".equals(k[0])) { //$NON-NLS-1$
					List<String> l = elementOrderKey.get(k[1]);
					if (l == null) {
						elementOrderKey.put(k[1], l = new ArrayList<String>());
					}
					l.addAll(Arrays.asList(p.getProperty((String) o).split(","))); //$NON-NLS-1$
				} else if ("ignoredAttributes".equals(k[0])) { //$NON-NLS-1$
					Set<String> l = ignoredAttributesPerElementName.get(k[1]);
					if (l == null) {
						ignoredAttributesPerElementName.put(k[1], l = new HashSet<String>());
					}
					l.addAll(Arrays.asList(p.getProperty((String) o).split(","))); //$NON-NLS-1$
				}

			}
		}

		boolean isIgnoredElement(String elementName) {
			return ignoredElements.contains(elementName);
		}

		public List<String> getAttributeKeyOrder(String elementName) {
			return elementOrderKey.get(elementName);
		}

		public Set<String> getIgnoredAttribute(String elementName) {
			final Set<String> l = ignoredAttributesPerElementName.get(elementName);
			// An element with no entry gets an empty set, so callers can test membership without a
			// null check.
			if(l==null){
				return Collections.emptySet();
			}
			return l;
		}

	}

	/**
	 * Returns a root checksum node that represents the semantic content of a
	 * delivery.
	 * 
	 * 
	 * @param is inputstream of the delivery XML
	 * @param conf parser configuration
	 */
	public DeliveryChecksumNode parse(InputStream is, ParserConfiguration conf)
			throws Exception {

		// The features below turn off external entities, external DTD loading and validation.
		// Namespace awareness makes local attribute names available to the handler.
		final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);  //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);  //$NON-NLS-1$
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);  //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/validation", false);  //$NON-NLS-1$
		parserFactory.setNamespaceAware(true);

		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		DeliveryContentHandler handler = new DeliveryContentHandler(conf);
		 
		saxReader.setContentHandler(handler);
		
		
		// The bytes are decoded with the platform default charset. Closing the reader also closes
		// the caller's stream.
		Reader reader = new BufferedReader(new InputStreamReader(is));
		InputSource source = new InputSource(reader);
		saxReader.parse(source);
		reader.close();
		
		// Returns null when no element was kept, since root is only set for the first kept element
		// that opens while the stack is empty.
		return handler.root;
	}

}
