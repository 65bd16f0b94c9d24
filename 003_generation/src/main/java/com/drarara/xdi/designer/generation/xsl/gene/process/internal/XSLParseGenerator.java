package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import com.drarara.xdi.designer.generation.xsl.gene.GenerationMap;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Action;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.XslVariable;
import com.zenriza.libraries.build.parser.xsl.XslParser;
import com.zenriza.libraries.build.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the "parse" stylesheet of a process graph. Run over the XML form of the graph (with the parameter
 * <code>substitutionMap</code>, a {@link GenerationMap}), it writes the XSL templates that the evaluation stylesheet
 * calls to generate the texts of the nodes:
 * <ul>
 * <li><code>initAction_&lt;srcId&gt;</code> the code of an action, <code>initActionModuleName_&lt;srcId&gt;</code> its
 * module name,</li>
 * <li><code>initStepDynamicName_&lt;srcId&gt;</code> and <code>initStepSemaphoreName_&lt;srcId&gt;</code>,</li>
 * <li><code>initParameter_&lt;md5Id&gt;</code> the value of a parameter, <code>initVar_&lt;md5Id&gt;</code> the value of an
 * xsl variable,</li>
 * <li><code>initExecutionConditionLink_&lt;id&gt;</code> the execution condition of a link.</li>
 * </ul>
 * A text is cut by the XSL parser of the build libraries into blocks: <code>%x{xpath}x%</code> becomes an
 * <code>xsl:value-of</code>, <code>%xsl{...}xsl%</code> is kept as XSL, any other block (<code>%e(rhino){...}e(rhino)%</code>,
 * ...) and the plain text are written as they are. Each template holds a variable <code>__templateId</code> (its name)
 * that the compiler reads to tell which text failed, and declares every variable of the graph as a tunnel parameter.
 * A generation condition or a repetition query written with <code>%x{...}x%</code> is stored in the substitution map
 * (<code>&lt;node id&gt;.condition</code>, <code>&lt;node id&gt;.repetitionQuery</code>) as a plain XPath expression.
 */
class XSLParseGenerator {

	static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";
	static final String AXSL_NS = "urn:com.drarara.xdi.designer.generation.axsl";
	static final String INDY_PARSE_NS = "http://www.vendor.example/indyParse";
	static final String XSLO_NS = "http://www.example.org/xslo";
	static final String SAXONO_NS = "http://www.example.org/saxono";

	private XMLStreamWriter writer;

	XSLParseGenerator(XMLStreamWriter writer) {
		this.writer = writer;
	}

	void generateXSLStuff(Graph graph) throws XMLStreamException {
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("xsl", "stylesheet", XSL_NS);
		writer.writeNamespace("xsl", XSL_NS);
		writer.writeNamespace("axsl", AXSL_NS);
		writer.writeNamespace("indyParse", INDY_PARSE_NS);
		writer.writeNamespace("xslo", XSLO_NS);
		writer.writeNamespace("saxono", SAXONO_NS);
		writer.writeNamespace("saxon", "http://saxon.sf.net/");
		writer.writeNamespace("gm", "java:" + GenerationMap.class.getName());
		writer.writeAttribute("version", "2.0");
		// These prefixes are only used here, so they are kept out of the generated stylesheet.
		writer.writeAttribute("exclude-result-prefixes", "indyParse xslo saxono saxon gm");

		// Elements written with axsl end up as xsl in the output, so they become instructions of
		// the generated stylesheet rather than of this one.
		writer.writeEmptyElement("xsl", "namespace-alias", XSL_NS);
		writer.writeAttribute("stylesheet-prefix", "axsl");
		writer.writeAttribute("result-prefix", "xsl");
		writer.writeEmptyElement("xsl", "param", XSL_NS);
		writer.writeAttribute("name", "substitutionMap");

		// the root: one element holding the templates
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "/");
		writer.writeStartElement("stuff");
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("select", "//node");
		writer.writeEndElement();
		writer.writeEndElement();

		// This empty template replaces the built-in rule, so a node without its own template
		// outputs nothing instead of its text.
		writer.writeEmptyElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "node");

		Set<String> written = new HashSet<String>();
		for (Node n : graph.getNodes()) {
			writeNodeTemplate(graph, n, written);
		}
		writeParseTemplates();

		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
	}

	private void writeNodeTemplate(Graph graph, Node n, Set<String> written) throws XMLStreamException {
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "node[@id=" + quote(n.getBaseId()) + "]");
		// Priority 1 makes the template of a given node win over the empty template for all nodes.
		writer.writeAttribute("priority", "1");
		if (n.getType() == Type.ACTION) {
			Action a = (Action) n;
			if (a.needParse()) {
				writeTextTemplate(graph, "initAction_" + n.getSrcId(), a.getActionCode(), written);
			}
			if (a.needParseModuleName()) {
				writeTextTemplate(graph, "initActionModuleName_" + n.getSrcId(), a.getModuleName(), written);
			}
		}
		// A link only gets the template for its execution condition.
		if (n.getType() != Type.LINK) {
			if (n.getModelInfo().needParse4DynamicName()) {
				writeTextTemplate(graph, "initStepDynamicName_" + n.getSrcId(), n.getModelInfo().dynamicName, written);
			}
			if (n.getModelInfo().needParse4SemaphoreName()) {
				writeTextTemplate(graph, "initStepSemaphoreName_" + n.getSrcId(), n.getModelInfo().semaphoreName,
						written);
			}
			for (Parameter p : n.getContext().getParameters()) {
				if (p.needParse()) {
					writeTextTemplate(graph, "initParameter_" + p.md5Id, p.value, written);
				}
			}
			for (XslVariable v : n.getContext().variables) {
				if (v.needParse()) {
					writeTextTemplate(graph, "initVar_" + v.md5Id, v.code, written);
				}
			}
		} else if (n.getModelInfo().needParse()) {
			writeTextTemplate(graph, "initExecutionConditionLink_" + n.getBaseId(), n.getModelInfo().executionCondition,
					written);
		}
		writeSubstitution(n, "condition", n.getCondition());
		writeSubstitution(n, "repetitionQuery", n.getRepetitionQuery());
		writer.writeEndElement();
	}

	/**
	 * An expression written as %x{...}x% is stored without its markers.
	 */
	private void writeSubstitution(Node n, String what, String expression) throws XMLStreamException {
		if (expression == null || !expression.contains("%x{")) {
			return;
		}
		// Every marker pair is removed and the text between blocks is kept. For example, "a =
		// %x{b}x%" becomes "a = b".
		String plain = expression.replace("%x{", "").replace("}x%", "");
		writer.writeEmptyElement("xsl", "value-of", XSL_NS);
		writer.writeAttribute("select", "gm:store($substitutionMap, " + quote(n.getBaseId() + "." + what) + ", "
				+ quote(plain) + ")");
	}

	private void writeTextTemplate(Graph graph, String name, String text, Set<String> written)
			throws XMLStreamException {
		// Names repeat when nodes share a source id or parameters share an md5 id. Only the first
		// text is written, because two named templates with the same name would make the generated
		// stylesheet invalid.
		if (!written.add(name)) {
			return;
		}
		String xml;
		try {
			// A null text gives an empty template. A parse error names the failing template.
			xml = StringUtils.prepareToParse1(text == null ? "" : text);
		} catch (XslParser.XSLParseException ex) {
			throw new XMLStreamException(String.format(Messages.OneProcCompilation_0, name, "", ex.getMessage()), ex);
		}
		writer.writeStartElement("axsl", "template", AXSL_NS);
		writer.writeAttribute("name", name);
		for (String v : graph.getGlobalVariables()) {
			writer.writeEmptyElement("axsl", "param", AXSL_NS);
			writer.writeAttribute("name", v);
			writer.writeAttribute("tunnel", "yes");
			// The default is the empty sequence rather than the empty string, so a template called
			// without the tunnel value still sees no value.
			writer.writeAttribute("select", "()");
		}
		writer.writeStartElement("axsl", "variable", AXSL_NS);
		writer.writeAttribute("name", "__templateId");
		writer.writeCharacters(name);
		writer.writeEndElement();
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("select", "saxon:parse(" + quote(xml) + ")/*/node()");
		writer.writeAttribute("mode", "parse");
		writer.writeEndElement();
	}

	/**
	 * The templates turning the parsed blocks of a text into XSL.
	 */
	private void writeParseTemplates() throws XMLStreamException {
		// Both text templates use this same expression, so plain text and text nodes inside blocks
		// are restored alike.
		String restore = "replace(replace(replace(string(.), '¤¤£¤¤', '<'), '§§¤§§', '&'), '££¤££', '<>')";
		// plain text
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "indyParse:text");
		writer.writeAttribute("mode", "parse");
		writer.writeStartElement("axsl", "text", AXSL_NS);
		writer.writeEmptyElement("xsl", "value-of", XSL_NS);
		writer.writeAttribute("select", restore);
		writer.writeEndElement();
		writer.writeEndElement();
		// %x{xpath}x%
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "indyParse:x");
		writer.writeAttribute("mode", "parse");
		writer.writeEmptyElement("axsl", "value-of", AXSL_NS);
		// The braces make this an attribute value template, evaluated now. The generated value-of
		// then carries the restored XPath as its select.
		writer.writeAttribute("select", "{" + restore + "}");
		// An empty separator joins a sequence without the single space that XSLT 2.0 puts between
		// items.
		writer.writeAttribute("separator", "");
		writer.writeEndElement();
		// %xsl{...}xsl%: its content is XSL
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "indyParse:xsl");
		writer.writeAttribute("mode", "parse");
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("mode", "parse");
		writer.writeEndElement();
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "xslo:*|saxono:*");
		writer.writeAttribute("mode", "parse");
		// An explicit priority is needed here. Without it, the generic copy template below (a
		// predicate pattern, default priority 0.5) would beat this one (a namespace wildcard,
		// default -0.25), and these elements would be copied instead of renamed to xsl: or saxon:.
		writer.writeAttribute("priority", "1");
		writer.writeStartElement("xsl", "element", XSL_NS);
		writer.writeAttribute("name", "{if (self::xslo:*) then 'xsl' else 'saxon'}:{local-name()}");
		writer.writeAttribute("namespace", "{if (self::xslo:*) then '" + XSL_NS + "' else 'http://saxon.sf.net/'}");
		writer.writeEmptyElement("xsl", "copy-of", XSL_NS);
		writer.writeAttribute("select", "@*");
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("mode", "parse");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "text()");
		writer.writeAttribute("mode", "parse");
		writer.writeEmptyElement("xsl", "value-of", XSL_NS);
		writer.writeAttribute("select", restore);
		writer.writeEndElement();
		writer.writeStartElement("xsl", "template", XSL_NS);
		// Parsed blocks are excluded so that they reach their own templates rather than being
		// copied as plain elements.
		writer.writeAttribute("match", "*[not(self::indyParse:*)]");
		writer.writeAttribute("mode", "parse");
		writer.writeStartElement("xsl", "copy", XSL_NS);
		writer.writeEmptyElement("xsl", "copy-of", XSL_NS);
		writer.writeAttribute("select", "@*");
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("mode", "parse");
		writer.writeEndElement();
		writer.writeEndElement();
		// any other block (scripts run by the runtime, ...) is written back as it was
		writer.writeStartElement("xsl", "template", XSL_NS);
		writer.writeAttribute("match", "indyParse:*");
		writer.writeAttribute("mode", "parse");
		writer.writeStartElement("xsl", "variable", XSL_NS);
		writer.writeAttribute("name", "head");
		// The head rebuilds the block marker, so a block with language rhino is written back as
		// %e(rhino){...}e(rhino)%.
		writer.writeAttribute("select", "concat(local-name(), if (@language) then concat('(', @language, ')') else '')");
		writer.writeEndElement();
		writer.writeStartElement("axsl", "text", AXSL_NS);
		writer.writeEmptyElement("xsl", "value-of", XSL_NS);
		writer.writeAttribute("select", "concat('%', $head, '{')");
		writer.writeEndElement();
		writer.writeEmptyElement("xsl", "apply-templates", XSL_NS);
		writer.writeAttribute("mode", "parse");
		writer.writeStartElement("axsl", "text", AXSL_NS);
		writer.writeEmptyElement("xsl", "value-of", XSL_NS);
		writer.writeAttribute("select", "concat('}', $head, '%')");
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * @return the string as an XPath string literal
	 */
	static String quote(String s) {
		// Apostrophes are doubled as XPath 2.0 requires, so it's becomes 'it''s'.
		return "'" + s.replace("'", "''") + "'";
	}
}
