/*
 * Copies the evalgraph stylesheet event by event into the writer and, just before its root element
 * closes, adds what belongs to the graph: a oneProc variable that loads the process document, the
 * body of the parse stylesheet, and the templates of each node. generateXSL drives the copy and
 * calls writeGraphPart once, which calls the per-node writers; these share small helpers for
 * tunnel parameters, stack push and pop calls and store calls. The writer and graph are state
 * shared by every method, and graph must be set before any node template is written. localNames is
 * emptied at the start of each context and linkCondition template and collects the names bound so
 * far, which writeCallText passes on, so a text call only sees the names added before it.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import static com.drarara.xdi.designer.generation.xsl.gene.process.internal.XSLParseGenerator.XSL_NS;
import static com.drarara.xdi.designer.generation.xsl.gene.process.internal.XSLParseGenerator.quote;

import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Action;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.MdLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.XslVariable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Writes the evaluation stylesheet of a process (<code>__evaluation.xsl</code>): the resource
 * <code>evalgraph.xsl</code>, which walks the XML form of the graph and sends the generation events, with
 * <ul>
 * <li>the templates written by the parse stylesheet (see {@link XSLParseGenerator}),</li>
 * <li>the variable <code>oneProc</code>, the process model itself,</li>
 * <li>for each node, the templates that evalgraph.xsl applies in the modes <code>repeat</code> (its repetition
 * query, each item bound to its repetition variable), <code>condition</code> (its generation condition),
 * <code>context</code> (its metadata links and xsl variables, passed on as tunnel parameters and pushed on the
 * variable stack, then its generated texts stored in the generation map) and <code>linkCondition</code> (the
 * execution condition of a link).</li>
 * </ul>
 * Every template declares the variables of the graph as tunnel parameters, so an expression sees the variables of
 * the enclosing steps.
 */
class XSLEvaluationGenerator {

	/**
	 * The single output; each method appends at the current position, so the order of the calls is
	 * the order of the generated stylesheet.
	 */
	private XMLStreamWriter writer;

	/**
	 * Set by generateXSL before writing; writeGraphPart reads its nodes and writeTunnelParams its
	 * global variables.
	 */
	private Graph graph;

	/**
	 * Names of the variables bound by the template being written, handed on to the text templates it calls
	 */
	private List<String> localNames = new ArrayList<String>();

	XSLEvaluationGenerator(XMLStreamWriter writer) {
		this.writer = writer;
	}

	void generateXSL(Graph graph, InputStream xslToInject, InputStream evalGraphXsl, File oneProc)
			throws XMLStreamException {
		this.graph = graph;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support and external entities are off for both readers made by this factory, and
		// coalescing merges adjacent text into one CHARACTERS event so copy writes each run of
		// text once.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		writer.writeStartDocument("UTF-8", "1.0");
		XMLEventReader eval = factory.createXMLEventReader(evalGraphXsl, "UTF-8");
		// Counts the open elements of evalgraph.xsl; it only falls back to 0 at the end tag of the
		// root element.
		int depth = 0;
		while (eval.hasNext()) {
			XMLEvent ev = eval.nextEvent();
			if (ev.isStartElement()) {
				depth++;
			} else if (ev.isEndElement()) {
				depth--;
				// Runs before copy(ev) writes the root's end tag, so the graph part becomes the
				// last children of xsl:stylesheet; for <a><b/></a> depth goes 1, 2, 1, 0 and the
				// part lands after </b>.
				if (depth == 0) {
					// end of xsl:stylesheet: add what belongs to this graph
					writeGraphPart(factory, xslToInject, oneProc);
				}
			}
			// copy drops the start and end document events, so the declaration written above is
			// the only one in the output.
			copy(ev);
		}
		// Closing the event reader does not close the input stream, which stays with the caller.
		eval.close();
		writer.writeEndDocument();
		writer.flush();
	}

	private void writeGraphPart(XMLInputFactory factory, InputStream xslToInject, File oneProc)
			throws XMLStreamException {
		writer.writeStartElement("xsl", "variable", XSL_NS);
		writer.writeAttribute("name", "oneProc");
		// The variable loads the process model from the file's URI when the stylesheet runs.
		writer.writeAttribute("select", "document(" + quote(oneProc.toURI().toString()) + ")");
		writer.writeEndElement();

		// templates of the parse stylesheet: the children of its root element
		XMLEventReader stuff = factory.createXMLEventReader(xslToInject, "UTF-8");
		// The root element of the parse stylesheet is skipped (its start at depth 1, its end back
		// at 0), as is anything outside it, so only its children are copied into this stylesheet.
		int depth = 0;
		while (stuff.hasNext()) {
			XMLEvent ev = stuff.nextEvent();
			if (ev.isStartElement()) {
				depth++;
				if (depth == 1) {
					continue;
				}
			} else if (ev.isEndElement()) {
				depth--;
				if (depth == 0) {
					continue;
				}
			} else if (depth < 1 || ev.isStartDocument() || ev.isEndDocument()) {
				continue;
			}
			copy(ev);
		}
		stuff.close();

		// A node gets a repeat template only when it has a repetition query and a condition
		// template only when it has a condition; a link gets only a linkCondition template, and
		// only when its model info needs parsing, while every other node gets a context template.
		for (Node n : graph.getNodes()) {
			if (n.getRepetitionQuery() != null) {
				writeRepeat(n);
			}
			if (n.hasCondition()) {
				writeCondition(n);
			}
			if (n.getType() == Type.LINK) {
				if (n.getModelInfo().needParse()) {
					writeLinkCondition(n);
				}
			} else {
				writeContext(n);
			}
		}
	}

	/**
	 * Leaves xsl:template open so the caller can add attributes such as as= before its first child
	 * and must close it itself; priority 1 ranks it above a pattern of default priority in the
	 * same mode.
	 */
	private void startNodeTemplate(Node n, String mode) throws XMLStreamException {
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "node[@id=" + quote(n.getBaseId()) + "]");
		writer.writeAttribute("mode", mode);
		writer.writeAttribute("priority", "1");
	}

	/**
	 * Each global variable is declared as a tunnel parameter defaulting to the empty sequence, so
	 * an expression naming $v compiles in every template even where no enclosing step bound it.
	 */
	private void writeTunnelParams() throws XMLStreamException {
		for (String v : graph.getGlobalVariables()) {
			writer.writeEmptyElement("xsl", "param", XSL_NS);
			writer.writeAttribute("name", v);
			writer.writeAttribute("tunnel", "yes");
			writer.writeAttribute("select", "()");
		}
	}

	/**
	 * Inside the for-each the context item becomes each result of the query, so __node keeps the
	 * node itself for the apply-templates below; each item is pushed before the instance mode runs
	 * and popped after it, so the stack holds the current item during that run.
	 */
	private void writeRepeat(Node n) throws XMLStreamException {
		startNodeTemplate(n, "repeat");
		writeTunnelParams();
		writer.writeEmptyElement("xsl", "variable", XSL_NS);
		writer.writeAttribute("name", "__node");
		writer.writeAttribute("select", ".");
		writer.writeStartElement("xsl", "for-each", XSL_NS);
		writer.writeAttribute("select", n.getRepetitionQuery());
		if (n.getRepetitionQueryVar() != null) {
			writePush(n.getRepetitionQueryVar(), ".");
		}
		writer.writeStartElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("select", "$__node");
		writer.writeAttribute("mode", "instance");
		writer.writeEmptyElement("xsl", "with-param", XSL_NS);
		writer.writeAttribute("name", "__iteration");
		// The iteration passed on is the string value of the current item.
		writer.writeAttribute("select", "string(.)");
		if (n.getRepetitionQueryVar() != null) {
			writer.writeEmptyElement("xsl", "with-param", XSL_NS);
			writer.writeAttribute("name", n.getRepetitionQueryVar());
			writer.writeAttribute("select", ".");
			writer.writeAttribute("tunnel", "yes");
		}
		// Closes xsl:apply-templates; the next two end tags close xsl:for-each and then the
		// template.
		writer.writeEndElement();
		if (n.getRepetitionQueryVar() != null) {
			writePop(n.getRepetitionQueryVar());
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	private void writeCondition(Node n) throws XMLStreamException {
		startNodeTemplate(n, "condition");
		writer.writeAttribute("as", "xs:boolean");
		writeTunnelParams();
		writer.writeEmptyElement("xsl", "sequence", XSL_NS);
		// Wrapping the condition in boolean() yields its effective boolean value, so an empty
		// sequence gives false and a non-empty node sequence gives true, matching the declared
		// xs:boolean.
		writer.writeAttribute("select", "boolean(" + n.getCondition() + ")");
		writer.writeEndElement();
	}

	private void writeLinkCondition(Node n) throws XMLStreamException {
		// Emptied so the text call below passes no local names, only the tunnel parameters the
		// template received.
		localNames.clear();
		startNodeTemplate(n, "linkCondition");
		writer.writeEmptyElement("xsl", "param", XSL_NS);
		writer.writeAttribute("name", "info");
		writeTunnelParams();
		// The key joins the link info, the literal |--, the id returned for its input node and
		// .executionCondition; with info L1 and a returned id N3 it reads
		// L1|--N3.executionCondition.
		writeStore("concat($info, '|--', gr:getLinkInputNodeInfoId($info), '.executionCondition')",
				"initExecutionConditionLink_" + n.getBaseId());
		writer.writeEndElement();
	}

	/**
	 * The context of a step or an action: its metadata links and variables, then its generated texts.
	 */
	private void writeContext(Node n) throws XMLStreamException {
		// Starts a new set of local names, so nothing bound by the previous node's template is
		// passed on.
		localNames.clear();
		startNodeTemplate(n, "context");
		writer.writeEmptyElement("xsl", "param", XSL_NS);
		writer.writeAttribute("name", "info");
		writeTunnelParams();
		// Each metadata link is bound first, evaluated by eval:mdLink from the node's mdLink child
		// of that name, and recorded so the text calls below pass it on.
		for (MdLink l : n.getContext().mdLink) {
			writer.writeEmptyElement("xsl", "variable", XSL_NS);
			writer.writeAttribute("name", l.name);
			writer.writeAttribute("select", "eval:mdLink(mdLink[@name=" + quote(l.name) + "]/@expression, .)");
			localNames.add(l.name);
		}
		// Variables follow in the order getSortedVariables gives; a variable's initVar call is
		// written before its own name is added, so it only receives the links and the variables
		// declared before it.
		for (XslVariable v : n.getContext().getSortedVariables()) {
			if (v.needParse()) {
				writer.writeStartElement("xsl", "variable", XSL_NS);
				writer.writeAttribute("name", v.name);
				writeCallText("initVar_" + v.md5Id);
				writer.writeEndElement();
			} else {
				writer.writeEmptyElement("xsl", "variable", XSL_NS);
				writer.writeAttribute("name", v.name);
				// Empty or blank code becomes the empty sequence, so the select attribute is never
				// empty.
				writer.writeAttribute("select", v.code == null || v.code.trim().isEmpty() ? "()" : v.code);
			}
			localNames.add(v.name);
		}
		// Values are pushed only after every link and variable is bound; they are popped in
		// reverse groups after the content, variables before links.
		for (MdLink l : n.getContext().mdLink) {
			writePush(l.name, "$" + l.name);
		}
		for (XslVariable v : n.getContext().variables) {
			writePush(v.name, "$" + v.name);
		}
		// the texts of the node
		if (n.getType() == Type.ACTION) {
			Action a = (Action) n;
			if (a.needParse()) {
				writeStore("concat($info, '.code')", "initAction_" + n.getSrcId());
			}
			if (a.needParseModuleName()) {
				writeStore("concat($info, '.module')", "initActionModuleName_" + n.getSrcId());
			}
		}
		if (n.getModelInfo().needParse4DynamicName()) {
			writeStore("concat($info, '.dynamicName')", "initStepDynamicName_" + n.getSrcId());
		}
		if (n.getModelInfo().needParse4SemaphoreName()) {
			writeStore("concat($info, '.semaphoreName')", "initStepSemaphoreName_" + n.getSrcId());
		}
		for (Parameter p : n.getContext().getParameters()) {
			if (p.needParse()) {
				// Single quotes in the name are doubled because the key sits inside an XPath
				// string literal; a parameter it's gives the literal '.parameter.it''s'.
				writeStore("concat($info, '.parameter." + p.name.replace("'", "''") + "')", "initParameter_" + p.md5Id);
			}
		}
		// the metadata links used by the node, for the process
		for (MdLink l : n.getContext().mdLink) {
			// One metaDataLink call per link, with its name, its target and the value bound to it
			// above.
			writer.writeStartElement("xsl", "call-template", XSL_NS);
			writer.writeAttribute("name", "metaDataLink");
			writer.writeEmptyElement("xsl", "with-param", XSL_NS);
			writer.writeAttribute("name", "name");
			writer.writeAttribute("select", quote(l.name));
			writer.writeEmptyElement("xsl", "with-param", XSL_NS);
			writer.writeAttribute("name", "target");
			writer.writeAttribute("select", quote(l.target));
			writer.writeEmptyElement("xsl", "with-param", XSL_NS);
			writer.writeAttribute("name", "md");
			writer.writeAttribute("select", "$" + l.name);
			writer.writeEndElement();
		}
		// then the content (children of a step)
		writer.writeStartElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("select", ".");
		writer.writeAttribute("mode", "content");
		writer.writeEmptyElement("xsl", "with-param", XSL_NS);
		writer.writeAttribute("name", "info");
		writer.writeAttribute("select", "$info");
		for (MdLink l : n.getContext().mdLink) {
			writeTunnel(l.name);
		}
		for (XslVariable v : n.getContext().variables) {
			writeTunnel(v.name);
		}
		writer.writeEndElement();
		// Popping after the content keeps each stack as it was before this step.
		for (XslVariable v : n.getContext().variables) {
			writePop(v.name);
		}
		for (MdLink l : n.getContext().mdLink) {
			writePop(l.name);
		}
		// Closes the template opened by startNodeTemplate.
		writer.writeEndElement();
	}

	private void writeTunnel(String name) throws XMLStreamException {
		writer.writeEmptyElement("xsl", "with-param", XSL_NS);
		writer.writeAttribute("name", name);
		writer.writeAttribute("select", "$" + name);
		writer.writeAttribute("tunnel", "yes");
	}

	/**
	 * The value parameter holds a call to the text template, so what is stored is that template's
	 * output, computed with the current localNames.
	 */
	private void writeStore(String keyExpression, String template) throws XMLStreamException {
		writer.writeStartElement("xsl", "call-template", XSL_NS);
		writer.writeAttribute("name", "store");
		writer.writeEmptyElement("xsl", "with-param", XSL_NS);
		writer.writeAttribute("name", "key");
		writer.writeAttribute("select", keyExpression);
		writer.writeStartElement("xsl", "with-param", XSL_NS);
		writer.writeAttribute("name", "value");
		writeCallText(template);
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Calls a text template with the variables bound so far
	 */
	private void writeCallText(String template) throws XMLStreamException {
		writer.writeStartElement("xsl", "call-template", XSL_NS);
		writer.writeAttribute("name", template);
		// Reads localNames at the moment the call is written, which is why the order of the adds
		// in writeContext decides what each call receives.
		for (String name : localNames) {
			writeTunnel(name);
		}
		writer.writeEndElement();
	}

	private void writePush(String name, String select) throws XMLStreamException {
		writer.writeEmptyElement("xsl", "sequence", XSL_NS);
		// The select of the value is evaluated in the generated stylesheet, so a select of $x
		// pushes the value bound to x in that template.
		writer.writeAttribute("select", "js:push($__jStack, " + quote(name) + ", " + select + ")");
	}

	private void writePop(String name) throws XMLStreamException {
		writer.writeEmptyElement("xsl", "sequence", XSL_NS);
		// Pops the named stack once, wrapping the popped value in eval:discard.
		writer.writeAttribute("select", "eval:discard(js:pop($__jStack, " + quote(name) + "))");
	}

	private void copy(XMLEvent ev) throws XMLStreamException {
		switch (ev.getEventType()) {
		case XMLEvent.START_ELEMENT:
			StartElement s = ev.asStartElement();
			String prefix = s.getName().getPrefix();
			// A missing prefix is written as the empty prefix, keeping the element in its
			// namespace URI.
			writer.writeStartElement(prefix == null ? "" : prefix, s.getName().getLocalPart(),
					s.getName().getNamespaceURI());
			// Namespace declarations are written explicitly on each element, default and prefixed
			// ones separately.
			for (Iterator<?> it = s.getNamespaces(); it.hasNext();) {
				Namespace ns = (Namespace) it.next();
				if (ns.isDefaultNamespaceDeclaration()) {
					writer.writeDefaultNamespace(ns.getNamespaceURI());
				} else {
					writer.writeNamespace(ns.getPrefix(), ns.getNamespaceURI());
				}
			}
			for (Iterator<?> it = s.getAttributes(); it.hasNext();) {
				Attribute a = (Attribute) it.next();
				String ap = a.getName().getPrefix();
				// Unprefixed attributes are written without a namespace; prefixed ones keep their
				// prefix and namespace URI.
				if (ap == null || ap.isEmpty()) {
					writer.writeAttribute(a.getName().getLocalPart(), a.getValue());
				} else {
					writer.writeAttribute(ap, a.getName().getNamespaceURI(), a.getName().getLocalPart(), a.getValue());
				}
			}
			break;
		case XMLEvent.END_ELEMENT:
			writer.writeEndElement();
			break;
		case XMLEvent.CHARACTERS:
		case XMLEvent.SPACE:
			// Ignorable whitespace is copied like other text, so the layout of the source
			// stylesheet is kept.
			writer.writeCharacters(ev.asCharacters().getData());
			break;
		case XMLEvent.CDATA:
			writer.writeCData(ev.asCharacters().getData());
			break;
		case XMLEvent.COMMENT:
			writer.writeComment(((javax.xml.stream.events.Comment) ev).getText());
			break;
		// Processing instructions, DTDs, entity references and the document events are not copied.
		default:
			break;
		}
	}
}
