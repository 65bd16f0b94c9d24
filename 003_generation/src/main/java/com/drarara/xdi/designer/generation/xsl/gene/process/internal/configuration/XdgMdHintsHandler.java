/*
 * Collects hint XML fragments passed in during a transformation and later returns them as nodes.
 * storeHints appends raw text. hintsToElements wraps the buffer in a root element, parses it with
 * the calling transformation's Saxon configuration, selects modelObjectMetadataHint and
 * metaDataHint children, then clears the buffer.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xpath.XPathEvaluator;

import org.xml.sax.InputSource;

public class XdgMdHintsHandler {

	StringBuilder hintStoredDefinitions = new StringBuilder();



	public XdgMdHintsHandler() {
		super();
	}


	public void storeHints(String hints) {
		hintStoredDefinitions.append(hints);
	}

	
	public List<NodeInfo> hintsToElements(XPathContext ctx) throws XPathExpressionException, XPathException {
		// The wrapper gives the stored fragments a single root even when there are several
		// top-level elements; an empty buffer yields an empty node list.
		String xml = String.format("<root>%s</root>", hintStoredDefinitions.toString());
		InputStreamReader reader = new InputStreamReader(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes())));
		
		SAXSource source = new SAXSource(new InputSource(reader));
		DocumentInfo doc = ctx.getConfiguration().buildDocument(source);
		XPathEvaluator evaluatorWithController = new XPathEvaluator(doc);

		@SuppressWarnings("unchecked")
		List<NodeInfo> hints = (List<NodeInfo>) evaluatorWithController.evaluate("root/(modelObjectMetadataHint | metaDataHint)", doc,
				XPathConstants.NODESET);
		
		// Cleared after evaluation, so each call returns only the hints stored since the previous
		// call.
		hintStoredDefinitions = new StringBuilder();
		
		return hints;
	}
}
