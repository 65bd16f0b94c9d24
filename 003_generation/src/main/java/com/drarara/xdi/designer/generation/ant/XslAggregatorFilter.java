/*
 * SAX filter that passes a stylesheet's events through unchanged and, just before the root element
 * closes, emits one xsl:function for each UDF whose prefixed name did not already appear on an
 * input function element. Each generated function takes a context parameter and then the UDF's
 * parameters. It builds var with an xsl:choose holding one branch per product code, tested against
 * the code attribute of the nearest ancestor-or-self product element, plus the default
 * implementation, and returns string($var). elementStack tracks depth, and os.escape is switched
 * on only while an implementation's value-of is written.
 */
package com.drarara.xdi.designer.generation.ant;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import com.drarara.xdi.designer.generation.ant.UDFXslGenerator.EscapingBufferedOutputStream;
import com.drarara.xdi.designer.generation.ant.XSLGeneratorUDFCallback.LightUDF;

/*
 * Filter which forwards the SAX event to the result while aggregating the functions in a single function with a choose.
 * 
 */
class XslAggregatorFilter extends XMLFilterImpl {

	List<LightUDF> implementedUDF;
	/**
	 * The generated function name is this mapped string followed directly by the UDF name.
	 */
	Map<LightUDF, String> udfPRefix;
	/**
	 * Passed to UDFXslGenerator.formatCode to rewrite each implementation expression before it is
	 * output.
	 */
	Map<String, String> udfPrefixReplacements;
	EscapingBufferedOutputStream os;

	Stack<String> elementStack = new Stack<String>();

	/**
	 * Filled in startElement from the name attribute of any input element with local name
	 * "function".
	 */
	Set<String> functionNames = new HashSet<String>();

	public XslAggregatorFilter(EscapingBufferedOutputStream os, List<LightUDF> implementedUDF,
			Map<LightUDF, String> udfPRefix, Map<String, String> udfPrefixReplacements) {
		this.implementedUDF = implementedUDF;
		this.udfPRefix = udfPRefix;
		this.udfPrefixReplacements = udfPrefixReplacements;
		this.os = os;
	}

	/**
	 * Builds a single unqualified CDATA attribute for the synthetic elements.
	 */
	AttributesImpl createAttribute(String attName, String attValue) {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", attName, attName, "CDATA", attValue);
		return atts;
	}

	/**
	 * Emits an xsl:value-of whose select is the formatted expression. Any failure is rethrown
	 * naming the product code and the UDF's libId, and escaping is reset in finally so later
	 * output is never escaped by mistake.
	 */
	void writeImplementation(String uri, LightUDF u, String implementationCode, String productCode)
			throws SAXException {
		try {
			os.escape = true;
			super.startElement(uri, "value-of", "xsl:value-of",
					createAttribute("select", UDFXslGenerator.formatCode(udfPrefixReplacements, implementationCode)));
			super.endElement(uri, "value-of", "xsl:value-of");
		} catch (Exception ex) {
			throw new SAXException(String.format(Messages.UDFXslGenerator_0, productCode, u.libId), ex);
		} finally {
			os.escape = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The stack still holds the element being closed, so a size of 1 means the root is ending;
		// the generated functions become its last children.
		if (elementStack.size() == 1) {

			for (LightUDF u : implementedUDF) {
				// A function with the same name might have been already defined
				if (functionNames.contains(udfPRefix.get(u) + u.name)) {
					continue;
				}

				super.startElement(uri, "function", "xsl:function",
						createAttribute("name", udfPRefix.get(u) + u.name));
				super.startElement(uri, "param", "xsl:param", createAttribute("name", "context"));
				super.endElement(uri, "param", "xsl:param");

				for (String p : u.parameters) {
					super.startElement(uri, "param", "xsl:param", createAttribute("name", p));
					super.endElement(uri, "param", "xsl:param");
				}

				super.startElement(uri, "variable", "xsl:variable", createAttribute("name", "var"));
				// Generated events go through super and skip this class's startElement, so they
				// neither touch elementStack nor add to functionNames.
				super.startElement(uri, "choose", "xsl:choose", new AttributesImpl());
				int implementationCount = 0;
				// implPerCode is a HashMap, so the order of the when branches is not fixed.
				for (String productCode : u.implPerCode.keySet()) {
					String code = u.implPerCode.get(productCode);
					// Blank or null expressions and the default entry get no when branch; the
					// default is handled below.
					if (code != null && !code.trim().isEmpty() && !XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION.equals(productCode)) {
						implementationCount++;
						super.startElement(uri, "when", "xsl:when", createAttribute("test",
								"$context/ancestor-or-self::product/@code='" + productCode + "'"));
						writeImplementation(uri, u, code, productCode);
						super.endElement(uri, "when", "xsl:when");
					}
				}
				String defaultCode = u.implPerCode.get(XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION);
				if (defaultCode != null) {
					// An xsl:choose needs at least one xsl:when, so with no product branches the
					// default goes into a when testing 1=1 rather than an otherwise.
					if (implementationCount > 0) {
						super.startElement(uri, "otherwise", "xsl:otherwise", new AttributesImpl());
						writeImplementation(uri, u, defaultCode, XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION);
						super.endElement(uri, "otherwise", "xsl:otherwise");
					} else {
						super.startElement(uri, "when", "xsl:when", createAttribute("test", "1=1"));
						writeImplementation(uri, u, defaultCode, XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION);
						super.endElement(uri, "when", "xsl:when");
					}
				}
				super.endElement(uri, "choose", "xsl:choose");
				super.endElement(uri, "variable", "xsl:variable");
				super.startElement(uri, "value-of", "xsl:value-of", createAttribute("select", "string($var)"));
				super.endElement(uri, "value-of", "xsl:value-of");
				super.endElement(uri, "function", "xsl:function");
			}
		}
		// The end event is forwarded after any generated functions, then the element is popped to
		// match the push in startElement.
		super.endElement(uri, localName, qName);
		elementStack.pop();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Pushed before forwarding so endElement can tell the root from nested elements.
		elementStack.push(localName);
		if (localName.equals("function")) {
			functionNames.add(atts.getValue("name"));
		}
		super.startElement(uri, localName, qName, atts);
	}
}
