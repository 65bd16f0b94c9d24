package com.zenriza.engine.core.common;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XPath selection over a DOM document, with the XPath implementation of the JDK.
 */
public final class XPathAPI {

	private XPathAPI() {
	}

	public static NodeList selectNodeList(Document doc, String expression) throws XPathFactoryConfigurationException, XPathExpressionException {
		return (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET);
	}
}
