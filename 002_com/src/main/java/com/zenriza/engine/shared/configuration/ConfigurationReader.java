package com.zenriza.engine.shared.configuration;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a part of a configuration file (the first element of a given name)
 * into a JAXB-annotated bean.
 */
public class ConfigurationReader {

	private ConfigurationReader() {
	}

	/**
	 * @return the bean read from the first element named elementName (the root
	 *         element or one below it), or null when there is none
	 */
	public static <T> T parse(InputStream is, String elementName, Class<T> type) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = factory.newDocumentBuilder().parse(is).getDocumentElement();
		Node node = root.getNodeName().equals(elementName) ? root : root.getElementsByTagName(elementName).item(0);
		return node == null ? null : read(node, type);
	}

	/** Reads the element into the bean. */
	public static <T> T read(Node node, Class<T> type) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(node, type).getValue();
	}
}
