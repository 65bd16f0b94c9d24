/*
 * Every SAX callback has an empty body and no state is kept, so any event a subclass does not
 * override is dropped without error.
 */
package com.zenriza.engine.wsdl;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler that does nothing: the parsers of the deliveries and messages override what they need.
 */
public class EmptyContentHandler implements ContentHandler {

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
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * With namespace processing off, a SAX parser may pass empty uri and localName and fill only
	 * qName, so an override should not rely on a single one of them.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	/**
	 * A parser may split one text node over several calls, so an override should add up each range
	 * ch[start, start + length) and not expect the whole text in one call.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
}
