/*
 * Ant task that evaluates an XPath expression with Saxon against an XML file and puts the string
 * value of each result item into an Ant property. Errors are logged and do not fail the build.
 */
package com.drarara.xdi.designer.generation.ant;

import java.io.File;
import java.util.Iterator;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public class XpathToProperty extends Task {
	private String file;
	private String expression;
	private String propertyName;

	public void execute() throws BuildException {
		// false asks for a Saxon processor without licensed-edition features.
		Processor proc = new Processor(false);

		XPathCompiler xpath = proc.newXPathCompiler();
		xpath.declareNamespace("saxon", "http://saxon.sf.net/");

		DocumentBuilder builder = proc.newDocumentBuilder();
		builder.setLineNumbering(true);
		// Whitespace-only text nodes are dropped while the document is built.
		builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
		try {
			XdmNode booksDoc = builder.build(new File(file));
			XPathSelector selector = xpath.compile(expression).load();
			selector.setContextItem(booksDoc);

			XdmValue result = selector.evaluate();
			// Each result item is set under the same property name in turn; an empty result sets
			// nothing.
			for (Iterator xi = result.iterator(); xi.hasNext();) {
				XdmItem c = (XdmItem) xi.next();
				PropertyHelper.getPropertyHelper(getProject()).setProperty(null, propertyName,
						c.getStringValue(), false);
			}

		} catch (Exception e) {
			// The exception is only logged, so the build goes on and the property may stay unset.
			log("Uexpected", e, Project.MSG_ERR);
		}

	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

}
