/*
 * Thrown by Strings.escape for an unknown format; extending XPathExpressionException lets it pass
 * where XPath evaluation errors are declared.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import javax.xml.xpath.XPathExpressionException;

public class UnsupportedEscapingFormatException extends XPathExpressionException {

	private static final long serialVersionUID = 1L;

	public UnsupportedEscapingFormatException(String arg0) {
		super(arg0);
	}

	public UnsupportedEscapingFormatException(Throwable arg0) {
		super(arg0);
	}
}
