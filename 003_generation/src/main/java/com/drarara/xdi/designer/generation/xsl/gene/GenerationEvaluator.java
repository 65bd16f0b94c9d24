/*
 * Queues code-generation expressions per node and evaluates them in a batch, storing each result
 * in a GenerationMap under its key. addEvaluationExpression records a node's path and its key and
 * expression pairs. generateExpression later resolves each path from the document root, runs
 * evaluateX on the first matching node and stores the text. evaluateX expands %{name}% markers
 * into column names and then %x{expr}x% markers into XPath string values. Keys that already have
 * code are skipped, so the first stored value wins.
 */
package com.drarara.xdi.designer.generation.xsl.gene;

import com.zenriza.libraries.build.utils.XSLException;
import com.drarara.xdi.designer.generation.xsl.global.Functions;
import com.drarara.xdi.designer.generation.xsl.global.XPathEvaluatorI;
import com.drarara.xdi.designer.generation.xsl.global.Xpath;
import com.drarara.xdi.designer.generation.xsl.saxon.extension.impl.Configuration4Generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

@SuppressWarnings("restriction")
public class GenerationEvaluator {

	/**
	 * Maps a node id to its queued pairs; each array holds the generation-map key first and the
	 * template expression second.
	 */
	private Map<String, List<String[]>> evaluationMap = new HashMap<String, List<String[]>>();
	/**
	 * Maps a node id to its path from the root. A later registration for the same id overwrites
	 * the earlier path, and this map is never cleared.
	 */
	private Map<String, String> pathMap = new HashMap<String, String>();

	private NodeInfo rootNode;
	private GenerationMap geneMap;

	public GenerationEvaluator(final GenerationMap geneMap) {
		this.geneMap = geneMap;
	}

	/**
	 * This method performs the expression generation for all the collected
	 * expressions and stores the results in the generation map. Keys which
	 * already have a generated code are skipped.
	 * 
	 * @param context
	 * @throws XPathExpressionException
	 * @throws XSLException
	 * 
	 */
	public void generateExpression(final XPathContext context, final NodeInfo documentRootNode) throws XPathException, XPathExpressionException, XSLException {

		// Every queued node path in this batch is evaluated against this root.
		rootNode = documentRootNode;

		for (final String nodeId : evaluationMap.keySet()) {

			for (final String[] entries : evaluationMap.get(nodeId)) {

				final String genMapKey = entries[0];

				// skip keys already generated

				if (this.geneMap.getCode(genMapKey) != null) {
					// Code already present for this key is left untouched, whether it came from an
					// earlier batch or from an earlier entry in this one.
					continue;
				}

				final String expression = entries[1];
				final String nodePath = pathMap.get(nodeId);
				final List l = Functions.evaluate(context, rootNode, nodePath);
				// A path that matches no node aborts the whole batch, reporting the path and the
				// root's base URI; when several nodes match, only the first is used.
				if (l.isEmpty()) {

					throw new XPathException(String.format(Messages.GenerationEvaluator_0, nodePath, rootNode.getBaseURI()));
				}
				final NodeInfo node = (NodeInfo) l.get(0);

				// placeholder support is enabled only while evaluating "ext." keys
				final boolean isExternalizationMode = genMapKey.startsWith("ext.")
						&& (node.getConfiguration() instanceof Configuration4Generation);

				try {

					// The finally block turns placeholder support off again even when evaluation
					// throws, so the following keys run without it.
					if (isExternalizationMode) {
						((Configuration4Generation) node.getConfiguration()).enablePlaceHolderSupport(true);
					}
					final String value = evaluateX(context, node, expression);

					this.geneMap.store(genMapKey, value);

				} catch (final Exception ex) {
					// Any failure is wrapped with the expression, node path and base URI; the
					// queue then keeps its entries, because the clear below is skipped.
					throw new XPathException(String.format(Messages.GenerationEvaluator_1, expression, nodePath, rootNode.getBaseURI()), ex);

				} finally {
					if (isExternalizationMode) {
						((Configuration4Generation) node.getConfiguration()).enablePlaceHolderSupport(false);
					}
				}

			}

		}

		// once done clear the map
		evaluationMap.clear();

	}

	public void addEvaluationExpression(final String nodeId, final String nodePath, final String genMapKey, final String expression) {

		pathMap.put(nodeId, nodePath);
		List<String[]> l = evaluationMap.get(nodeId);

		if (l == null) {
			// The list is created on the first expression for a node. The same key can be queued
			// more than once, but later copies are skipped once it is stored.
			evaluationMap.put(nodeId, l = new ArrayList<String[]>());
		}

		l.add(new String[] { genMapKey, expression });

	}

	// replaces %{name}% with column names and %x{expr}x% with the evaluated XPath
	public String evaluateX(final XPathContext context, final NodeInfo node, final String expression) throws Exception {
		// First pass: "select %{id}% from t" becomes "select " followed by the column of id and
		// then " from t". Text after a %{ that has no later }% is kept verbatim.
		String s = new String(expression);

		StringBuffer buf = new StringBuffer();
		while (s.contains("%{")) {

			int sstart = s.indexOf("%{");
			final int send = s.indexOf("}%", sstart);
			if (send < 0) {
				break;
			}
			if (sstart > 0) {
				buf.append(s.substring(0, sstart));
			}
			final String toEval = s.substring(sstart + 2, send);
			s = s.substring(send + 2);
			// If getMdRef returns null, the name is not a metadata link, so the column comes from
			// the sibling variable of that name through tech:columnName. An empty list instead
			// means nothing matched, which is an error.
			final List r = Functions.getMdRef(context, node, toEval);
			if (r == null) {
				try {
					final XPathEvaluatorI eval = Functions.getXPathEvaluator(node, context.getController());
					final Object o = eval.evaluate("../variable[@name='" + toEval + "']/tech:columnName()", node, XPathConstants.NODESET);
					for (final Object v : (Collection) o) {
						if (v instanceof NodeInfo) {
							buf.append(((NodeInfo) v).getStringValue());
						} else {
							buf.append(v.toString());
						}
					}
					continue;
				} catch (final Exception ex) {
					throw ex;
				}
			}
			if (r.isEmpty()) {
				throw new Exception(String.format(Messages.GenerationEvaluator_2, toEval));
			}
			final NodeInfo mdLinkNode = (NodeInfo) r.get(0);
			// Appends the column name of the first metadata link node, using the string value of
			// each returned node and toString for any other item.
			final List res = Xpath.call(context, mdLinkNode, "columnName");
			if (res != null) {
				for (final Object o : res) {
					if (o instanceof NodeInfo) {
						buf.append(((NodeInfo) o).getStringValue());
					} else {
						buf.append(o.toString());
					}
				}
			}
		}
		// Whatever follows the last expanded marker, including any unclosed marker, is kept.
		buf.append(s);
		s = new String(buf.toString());
		buf = new StringBuffer();
		// Second pass: each %x{expr}x% is evaluated as an XPath string against node, so
		// "a%x{@name}x%b" with @name equal to t gives "atb".
		while (s.contains("%x{")) {

			final int start = s.indexOf("%x{");
			final int end = s.indexOf("}x%", start);
			if (end < 0) {
				break;
			}
			if (start > 0) {
				// Text before the marker is scanned again for %{name}% markers using the same
				// lookup rules as the first pass; nothing is copied when the marker starts the
				// string.
				String sub = s.substring(0, start);
				while (sub.contains("%{")) {

					int sstart = sub.indexOf("%{");
					final int send = sub.indexOf("}%", sstart);
					if (send < 0) {
						break;
					}
					if (sstart > 0) {
						buf.append(sub.substring(0, sstart));
					}
					final String toEval = sub.substring(sstart + 2, send);
					sub = sub.substring(send + 2);
					final List r = Functions.getMdRef(context, node, toEval);

					if (r == null) {
						try {
							final XPathEvaluatorI eval = Functions.getXPathEvaluator(node, context.getController());
							final Object o = eval.evaluate("../variable[@name='" + toEval + "']/tech:columnName()", node, XPathConstants.NODESET);
							for (final Object v : (Collection) o) {
								if (v instanceof NodeInfo) {
									buf.append(((NodeInfo) v).getStringValue());
								} else {
									buf.append(v.toString());
								}
							}
							continue;
						} catch (final Exception ex) {
							throw ex;
						}
					}
					if (r.isEmpty()) {
						throw new Exception(String.format(Messages.GenerationEvaluator_2, toEval));
					}
					final NodeInfo mdLinkNode = (NodeInfo) r.get(0);
					final List res = Xpath.call(context, mdLinkNode, "columnName");
					for (final Object o : res) {
						if (o instanceof NodeInfo) {
							buf.append(((NodeInfo) o).getStringValue());
						} else {
							buf.append(o.toString());
						}
					}
				}
				buf.append(sub);
			}
			final String toEval = s.substring(start + 3, end);
			s = s.substring(end + 3);
			// The evaluated value is appended as text, and the loop continues on the text after
			// }x%.
			final Object o = Functions.evaluate(context, node, toEval, XPathConstants.STRING);
			buf.append(o);
		}
		// The tail after the last closed %x{ marker is appended unchanged.
		buf.append(s);

		return buf.toString();

	}

}
