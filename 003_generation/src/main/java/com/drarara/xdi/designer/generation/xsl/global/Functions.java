/*
 * Static helpers that work on Saxon nodes and XPath contexts: they evaluate XPath expressions and
 * text templates against the current node, resolve references of the form file#id across
 * documents, and handle file URIs, file contents and properties output. Most evaluation goes
 * through _evaluate, which takes an XPathEvaluatorI from getXPathEvaluator and pushes the caller's
 * context onto its EvaluationVariableResolver for the length of one call. Reference lookups run
 * from getRef through document to getLocalRef, and results are kept in static maps shared by all
 * callers until clear or the reset methods run. The URI memory caches must be installed through
 * their setters before the lookups that read them, and refCache only stores entries after
 * resetRefCache has created it.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import com.zenriza.libraries.build.parser.sql.OuterModificator;
import com.zenriza.libraries.build.parser.sql.RemoveAndRestoreVarTags;
import com.zenriza.libraries.build.utils.ParsingUtils;
import com.zenriza.libraries.build.utils.StringUtils;
import com.zenriza.libraries.build.utils.XSLException;
import com.drarara.xdi.designer.generation.xsl.DiagnosticException;
import com.drarara.xdi.designer.generation.xsl.gene.StackedVariableManager;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.saxon.extension.impl.Configuration4Generation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Orphan;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.xpath.XPathEvaluator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Functions {
	
	private static Logger logger = LogManager.getLogger(Functions.class);

	public final static Functions INSTANCE = new Functions();

	/**
	 * Maps the key cut out of a reference URI to a replacement URI; read by findURIByMemoryCache
	 * and null until setMemoryCache is called.
	 */
	private static Map<String, String> memoryCache;
	public static NodeInfo mapper;
	/**
	 * Maps a file id to a URI; findURIByFileId reads it for absolute lookups, so it must be set
	 * before those calls.
	 */
	private static Map<String, String> memoryCache2;
	/**
	 * Maps a file id to a URI for non-absolute lookups in findURIByFileId(id, false).
	 */
	private static Map<String, String> memoryCache3;

	/**
	 * Anything that is neither a plain StringValue nor an Orphan counts as a node, so a real tree
	 * node passes and a detached Orphan node does not.
	 */
	public static boolean isNode(ValueRepresentation value) {
		return !(value instanceof StringValue) && ! (value instanceof Orphan);
	}

	public static void setMemoryCache(Map<String, String> arg) {
		memoryCache = arg;
	}

	public static void setMemoryCache2(Map<String, String> arg) {
		memoryCache2 = arg;
	}

	public static void setMemoryCache3(Map<String, String> arg) {
		memoryCache3 = arg;
	}

	/**
	 * Any failure from OuterModificator is wrapped in an XSLException that names the expression,
	 * so callers see a single exception type.
	 */
	public static String addFilterOuterWord(String expression, String outerWOrd, List<String> aliasList)
			throws XSLException, ParseException {
		String result = expression;
		try {
			result = OuterModificator.addFilterOuterWord(expression, outerWOrd, aliasList);
		}catch(Exception e) {
			throw new XSLException(String.format("Failed to add outer word on filter expression %s.", expression) ,e);
		}
		return result;
	}

	/**
	 * Same wrapping as the filter variant; the parser exceptions in the throws clause are caught
	 * and rethrown as XSLException.
	 */
	public static String addJoinOuterWord(String expression, String outerWOrd, String innerAlias, String outerAlias)
			throws JSQLParserException, ParseException, XSLException {
		String result = expression;

		try {
			result = OuterModificator.addJoinOuterWord(expression, outerWOrd, innerAlias, outerAlias);
		}catch(Exception e) {
			throw new XSLException(String.format("Failed to add outer word on join expression %s.", expression), e);
		}

		return result;
	}

	/**
	 * Calls the three-argument form with a null code, which is passed on to Xpath.call unchanged.
	 */
	public static List xpath(XPathContext c, ValueRepresentation context)
			throws XPathExpressionException, XPathException, TransformerException, XSLException, URISyntaxException {
		return xpath(c, context, null);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String code)
			throws XPathExpressionException, XPathException, TransformerException, XSLException, URISyntaxException {
		return Xpath.call(c, context, code);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String motif, ValueRepresentation param1)
			throws XPathExpressionException, TransformerException, XSLException, URISyntaxException {
		return Xpath.call(c, context, motif, param1);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String motif, ValueRepresentation param1,
			ValueRepresentation param2) throws XPathExpressionException, TransformerException, XSLException,
			URISyntaxException {
		return Xpath.call(c, context, motif, param1, param2);
	}

	/**
	 * No controller is passed, so the evaluator comes from the branch of getXPathEvaluator that
	 * does not use a controller.
	 */
	public static List findMetaDataRef(NodeInfo context, String name)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluator e = getXPathEvaluator(context, null);
		return findMetaDataRef(context, name, e);
	}

	/**
	 * The controller is taken from the XPath context when one is given; the lookup itself is
	 * shared with findMetaDataRef.
	 */
	public static List getMdRef(XPathContext context, NodeInfo node, String mdLinkName)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluator e = getXPathEvaluator(node, (context != null) ? context.getController() : null);
		return findMetaDataRef(context, node, mdLinkName, e);
	}

	@Deprecated
	public static List findMetaDataRef(NodeInfo context, String name, XPathEvaluator e)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		return findMetaDataRef(null, context, name, e);
	}

	/**
	 * Every dollar sign is stripped, so "$src" and "src" find the same link. The query climbs to
	 * the nearest ancestor-or-self that has a metaDataLink with that name and takes its first such
	 * link. A null result means no link was found.
	 */
	public static List findMetaDataRef(XPathContext ctx, NodeInfo context, String name, XPathEvaluator e)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		String localName = name.replaceAll("\\$", "");
		NodeInfo metaDataLink = (NodeInfo) e.evaluate("ancestor-or-self::*[exists(metaDataLink[@name='" + localName
				+ "'])][1]/metaDataLink[@name='" + localName + "'][1]", context, XPathConstants.NODE);
		if (metaDataLink != null) {
			List retour = getMetaDataRef(ctx, metaDataLink);
			return retour;
		}
		return null;
	}

	public static List getMetaDataRef(XPathContext ctx, NodeInfo metaDataLink)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluator e = getXPathEvaluator(metaDataLink, (ctx == null) ? null : ctx.getController());
		String file = (String) e.evaluate("substring-before(@target,'#')", metaDataLink);
		String id = (String) e.evaluate("substring-after(@target,'#')", metaDataLink);
		return getRef(ctx, metaDataLink, file, id, e);
	}

	public static List getMdRef(XPathContext c, NodeInfo metaDataLink)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		return getMetaDataRef(c, metaDataLink);
	}

	/**
	 * The file part is read from the memory cache result, while the id is always taken from the
	 * original path. For "doc.xml#abc" with no cache entry, file is "doc.xml" and id is "abc". A
	 * path without '#' returns null.
	 */
	public static List getRef(XPathContext cts, NodeInfo context, String path)
			throws XPathExpressionException, XPathException, TransformerException, URISyntaxException {
		if (path.indexOf("#") > -1) {
			String file = path;
			file = findURIByMemoryCache(file);
			file = file.substring(0, file.indexOf("#"));
			String id = path.substring(path.indexOf("#") + 1, path.length());
			return getRef(cts, context, file, id,
					getXPathEvaluator(context, (cts == null) ? null : cts.getController()));
		}
		return null;
	}

	

	/**
	 * Returns a node-set list, with the caller's resolver consulted before the shared variable
	 * lookups.
	 */
	public static List evaluate(XPathContext c, NodeInfo context, String expr,
			XPathVariableResolver xPathVariableResolver) throws XPathException, XPathExpressionException, XSLException {
		return (List) evaluate(c, context, expr, XPathConstants.NODESET, xPathVariableResolver);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr)
			throws XPathException, XPathExpressionException, XSLException {
		return (List) evaluate(c, context, expr, XPathConstants.NODESET);
	}

	/**
	 * These overloads pad the missing parameters with null and end in the nine-parameter form.
	 */
	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, null, null, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2) throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, null, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, p4, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, p4, p5, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5,
			ValueRepresentation p6) throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, p4, p5, p6, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5,
			ValueRepresentation p6, ValueRepresentation p7)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, p4, p5, p6, p7, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5,
			ValueRepresentation p6, ValueRepresentation p7, ValueRepresentation p8)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}

	/**
	 * Each pN argument is bound to the XPath variable $pN, so the expression can use $p1 to $p9.
	 * Any other name returns null here, and EvaluationVariableResolver then tries its own lookups.
	 */
	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation p1,
			ValueRepresentation p2, ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5,
			ValueRepresentation p6, ValueRepresentation p7, ValueRepresentation p8,
			ValueRepresentation p9) throws XPathException, XPathExpressionException, XSLException {
		return (List) evaluate(c, context, expr, XPathConstants.NODESET, new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				String v = variableName.getLocalPart();
				if (v.equals("p1")) {
					return p1;
				} else if (v.equals("p2")) {
					return p2;
				} else if (v.equals("p3")) {
					return p3;
				} else if (v.equals("p4")) {
					return p4;
				} else if (v.equals("p5")) {
					return p5;
				} else if (v.equals("p6")) {
					return p6;
				} else if (v.equals("p7")) {
					return p7;
				} else if (v.equals("p8")) {
					return p8;
				} else if (v.equals("p9")) {
					return p9;
				}
				return null;
			}
		});
	}

	/**
	 * Matches a dollar sign followed by letters, digits or underscores; an empty name after the
	 * dollar also matches.
	 */
	static final Pattern PATTERN_XPATH_VARIABLE = Pattern.compile("\\$[a-zA-Z0-9_]*");

	/**
	 * Replaces each variable reference, together with the path that follows it up to the next
	 * whitespace, by the string value of that token evaluated against the context item. For "$a/b
	 * c" the token "$a/b" is evaluated, its string values are joined, the space is kept and
	 * scanning goes on with "c". When the result is empty or evaluation fails, the token text is
	 * kept as it was.
	 */
	public static String evaluateXPathVariableExpression(XPathContext ctx, String expression) {
		String s = new String(expression);
		StringBuilder buf = new StringBuilder();
		Matcher m = PATTERN_XPATH_VARIABLE.matcher(s);
		int lastIndex = 0;
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			buf.append(s.substring(lastIndex, start));
			lastIndex = end;
			String varName = s.substring(start, end);
			StringBuilder b = new StringBuilder(varName);
			Character c = null;
			// i starts just after the variable name; the loop below leaves c on the character that
			// stopped it and i one past it.
			int i = end;
			// collect the rest of the expression up to the next whitespace
			for (; i < s.length() && !Character.isWhitespace(c = s.charAt(i++)); b.append(c))
				;
			
			try {
				List l = Functions.evaluate(ctx, (NodeInfo) ctx.getContextItem(), b.toString());
				if (l != null && !l.isEmpty()) {
					for (Object o : l) {
						if (o instanceof NodeInfo) {
							buf.append(((NodeInfo) o).getStringValue());
						} else {
							buf.append(o.toString());
						}
					}
					// c holds the whitespace that ended the token only when the scan stopped
					// before the end of the string.
					if (c != null && i < s.length()) {
						buf.append(c);
					}
				} else {
					buf.append(s.substring(start, i));
				}
			} catch (Exception ex) {
				buf.append(s.substring(start, i));
			}
			// The processed part is cut off and the matcher restarts on the rest, so match
			// positions always refer to the shortened string.
			s = s.substring(i);
			m.reset(s);
			lastIndex = 0;
		}
		buf.append(s.substring(lastIndex));
		return buf.toString();
	}

	public static Object evaluate(XPathContext c, NodeInfo context, String expr, QName mode)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, mode, null);
	}

	/**
	 * An atomic result gives its effective boolean value, any other non-null result counts as
	 * true, and null counts as false. The expression must be a String because of the cast.
	 */
	public static boolean evaluateCondition(XPathContext c, NodeInfo oneProcNode, Object expr)
			throws XPathException, XSLException {
		try {
			Object o = _evaluate(c, oneProcNode, (String) expr, XPathConstants.BOOLEAN, null,false);
			if (o instanceof AtomicValue) {
				return ((AtomicValue) o).effectiveBooleanValue();
			} else if (o != null) {
				return true;
			}
			return false;
		}catch(Throwable ex) {
			Graph.Node n = null;
			try {
				String nodeId = (String)_evaluate(c, (NodeInfo) c.getContextItem(), "@srcId", XPathConstants.STRING, null, true);
				n = Graph.getCurrentGraph().getNodeBySrcId(nodeId);
			}catch(Exception e) {
				logger.error("Failed to evaluate condition {}", expr, e);
			}
			if(n != null) {
				throw new DiagnosticException(String.format(Messages.Functions_0, 
						n.getDiagnosticPath()), ex);	
			}
			// XPathException and XSLException are rethrown as they are, and any other throwable is
			// wrapped in an XPathException to match the declared throws clause.
			if(ex instanceof XPathException) {
				throw (XPathException)ex;
			}else if(ex instanceof XSLException) { 
				throw (XSLException)ex;
			}
			throw new XPathException(ex);
		}
	}

	

	/**
	 * One resolver is attached to each cached evaluator, and evaluations through the same
	 * evaluator can nest. The stack keeps a separate frame for each call to _evaluate, so an inner
	 * call never sees the outer call's context or resolver.
	 */
	private static class EvaluationVariableResolver implements XPathVariableResolver {

		private class Ctx {
			private XPathVariableResolver wrappedResolver= null;
			private StackFrame stackFrame;
			private NodeInfo context;
			private XPathContext ctx;
			
			Ctx(XPathContext ctx, XPathVariableResolver wrappedResolver, StackFrame stackFrame, NodeInfo context) {
				this.ctx = ctx;
				this.wrappedResolver = wrappedResolver;
				this.stackFrame = stackFrame;
				this.context = context;
			}
		}

		/**
		 * Pushed and popped only in _evaluate; resolveVariable reads the top frame, so it needs a
		 * frame to have been pushed.
		 */
		Stack<Ctx> stackCtx = new Stack<Ctx>();

		void pushContext(XPathContext ctx, NodeInfo context, StackFrame stackFrame, XPathVariableResolver r) {
			stackCtx.push(new Ctx(ctx, r, stackFrame, context));
		}

		void popContext() {
			stackCtx.pop();
		}

		/**
		 * Lookups are tried in a fixed order, and the first non-null result wins: the caller's
		 * resolver, the global Variables map, the current Saxon stack frame, the metadata link of
		 * the same name, and finally the stacked variable manager. Changing this order changes
		 * which binding shadows which.
		 */
		public Object resolveVariable(QName variableName) {
			XPathContext xPathCtx = stackCtx.peek().ctx;
			NodeInfo context = stackCtx.peek().context;
			StackFrame stackFrame = stackCtx.peek().stackFrame;			
			XPathVariableResolver wrappedResolver = stackCtx.peek().wrappedResolver;
			if(wrappedResolver != null) {
				Object result = wrappedResolver.resolveVariable(variableName);
				if(result != null) {
					return result;
				}
			}
			int i = -1;
			for (QName name : Variables.valueRepresentationMap.keySet()) {
				if (name.equals(variableName)) {

					Object result = Variables.valueRepresentationMap.get(variableName);
					return result;
				}
			}

			// Slot positions in the stack frame map line up with the values array, so the counter
			// i gives the index of the matching value.
			for (Object varName : stackFrame.getStackFrameMap().getVariableMap()) {
				i++;
				if (varName.toString().equals(variableName.toString())) {

					Object result = stackFrame.getStackFrameValues()[i];
					return result;
				}
			}
			// A failed metadata lookup is not an error here; it is logged at debug level and the
			// search goes on.
			try {
				Object result = Functions.getMdRef(xPathCtx, context, variableName.toString());
				if(result != null) {
					return result;
				}
			} catch (XPathExpressionException | TransformerException | URISyntaxException e) {
				if(Functions.logger.isDebugEnabled()) {
					Functions.logger.debug("Failed to find mdRef for variable {} from mdLinks. We will look into the variable stack ", variableName, e);
				}
			}
			
			
			StackedVariableManager.StackedVariable vs = StackedVariableManager.INSTANCE.getVariable(variableName.getLocalPart());
			if( vs != null){
				return vs.peekValue(false);
			}

			return null;
		}

	};

	/**
	 * Evaluators are keyed by Saxon Configuration, so documents from the same configuration share
	 * one evaluator and one variable resolver.
	 */
	private static final HashMap<Configuration, XPathEvaluatorI> evaluatorWithControllerMap = new HashMap<Configuration, XPathEvaluatorI> ();
	private static final HashMap<Configuration, XPathEvaluatorI> evaluatorWithoutControllerMap = new HashMap<Configuration, XPathEvaluatorI> ();

	/**
	 * With a controller, the cached evaluator is created once per configuration and rebound when a
	 * different controller arrives, so the last caller's controller is the one in effect. Without
	 * a controller, a new evaluator with its own resolver is built on every call and replaces the
	 * map entry.
	 */
	public static XPathEvaluatorI getXPathEvaluator(NodeInfo context, Controller controller) throws XPathException {
		
		XPathEvaluatorI e;

		if ( controller != null ) {
			XPathEvaluatorI evaluatorWithController = evaluatorWithControllerMap.get(context.getConfiguration());
			if ( evaluatorWithController == null ) {
				evaluatorWithController = new XPathEvaluatorI(context);
				evaluatorWithController.initNamespaces();
				evaluatorWithController.setXPathVariableResolver(new EvaluationVariableResolver());
				evaluatorWithController.initControler(controller);
				evaluatorWithControllerMap.put(context.getConfiguration(), evaluatorWithController);
			}

			if ( evaluatorWithController.controller != controller ) {
				evaluatorWithController.initControler(controller);
			}
			e = evaluatorWithController;
		}
		else {
			XPathEvaluatorI evaluatorWithoutController = evaluatorWithoutControllerMap.get(context.getConfiguration());
			evaluatorWithoutController  = new XPathEvaluatorI(context);
			evaluatorWithoutController.initNamespaces();
			evaluatorWithoutController.setXPathVariableResolver(new EvaluationVariableResolver());
			evaluatorWithoutControllerMap.put(context.getConfiguration(), evaluatorWithoutController);
			e = evaluatorWithoutController;
		}
		return e;
	}

	/**
	 * The context frame is pushed before evaluation and popped in finally, so the resolver stack
	 * stays balanced even when evaluation throws. An XPathExpressionException becomes an
	 * XSLException carrying the expression, its cause, the context's base URI and its id
	 * attribute. c must not be null, because its controller and stack frame are read.
	 */
	public static Object _evaluate(XPathContext c, NodeInfo context, String expr, QName mode, XPathVariableResolver xPathVariableResolver, boolean doJavaConversion)
			throws XPathException, XSLException {
		try {
			XPathEvaluatorI e = getXPathEvaluator(context, c.getController());
			try {
				((EvaluationVariableResolver) e.getXPathVariableResolver()).pushContext(c, context, c.getStackFrame(), xPathVariableResolver);
				return e.evaluate2(expr, context, mode, doJavaConversion);
			} finally {
				((EvaluationVariableResolver) e.getXPathVariableResolver()).popContext();
			}
		} catch (XPathExpressionException e1) {
			String id = Navigator.getAttributeValue(context, null, "id");
			XSLException ex = new XSLException(String.format(Messages.Functions_4,
					expr, e1.getCause(), context.getBaseURI(), id), e1);
			throw ex;
		}
	}

	
	/**
	 * Public entry point; it always asks for Java conversion of the result, unlike
	 * evaluateCondition, which passes false.
	 */
	public static Object evaluate(XPathContext c, NodeInfo context, String expr, QName mode, XPathVariableResolver xPathVariableResolver)
			throws XPathException, XPathExpressionException, XSLException {
		return _evaluate(c, context, expr, mode, xPathVariableResolver, true);
	}

	/**
	 * Extracts the cache key from a reference: the text after "fileId=" if present, cut at the
	 * first '$' or else at the first '?'. For "x?fileId=F1$y#id" the key is "F1". The input is
	 * returned unchanged when it has no '#', when no cache is set, or when the key is not found.
	 */
	private static String findURIByMemoryCache(String uri) throws XPathExpressionException {
		String tmp = uri;
		if (tmp != null && tmp.contains("#") && memoryCache != null) {
			if (tmp.contains("fileId=")) {
				tmp = tmp.substring(tmp.indexOf("fileId=") + 7);
			} 
			if (tmp.contains("$")) {
				tmp = tmp.substring(0, tmp.indexOf("$"));
			} else if (tmp.contains("?")) {
				tmp = tmp.substring(0, tmp.indexOf("?"));
			}
			
			String retour = memoryCache.get(tmp);
			if (retour != null) {
				return retour;
			}
		}
		return uri;
	}

	public static String findURIByFileId(String id) {
		return memoryCache2.get(id);
	}

	/**
	 * The flag chooses the map: true reads memoryCache2 and false reads memoryCache3.
	 */
	public static String findURIByFileId(String id, boolean absoluth) {
		if (absoluth) {
			return memoryCache2.get(id);
		} else {
			return memoryCache3.get(id);
		}
	}

	/**
	 * Routes on the node's string value: "doc#id" goes to the cross-document getRef, "#id" looks
	 * up "id" in the node's own document, and a value without '#' is treated as a local id. A null
	 * node or an empty value gives null.
	 */
	public static List getRef(XPathContext c, NodeInfo context) throws XPathExpressionException, XPathException,
			TransformerException, URISyntaxException {

		if ((context != null) && (context.getStringValue() != null) && (!context.getStringValue().isEmpty())) {
			String stringValue = context.getStringValue();

			if (stringValue.indexOf("#") > -1) {
				if (stringValue.indexOf("#") > 0) {
					return getRef(c, context, stringValue);
				}
				return getLocalRef(c, context, stringValue.substring(1));
			}
			return getLocalRef(c, context, context.getStringValue());
		}
		return null;
	}

	/**
	 * Level nodes cached by getLevel under "defType/baseURI" and by getLevelByRef under defType
	 * alone.
	 */
	static Map<String, NodeInfo> mapLevel = new TreeMap<String, NodeInfo>();
	public static TreeMap<String, String> xpathPatternMapper;
	public static TreeMap<String, NodeInfo> xpathExpressionCache;
	private static TreeMap<String, List> refCache;

	/**
	 * Reads defType straight from the attribute and delegates.
	 */
	public static List getLevel(XPathContext ctx, NodeInfo context)
			throws XPathExpressionException, TransformerException {
		String defType = Navigator.getAttributeValue(context, null, "defType");
		return getLevel(ctx, context, defType);
	}

	public static List getLevel(XPathContext ctx, NodeInfo context, String defType)
			throws XPathExpressionException, TransformerException {
		XPathEvaluator e = getXPathEvaluator(context, (ctx == null) ? null : ctx.getController());

		if (defType == null) {
			defType = (String) e.evaluate("@defType", context);
		}
		String key = defType + "/" + context.getBaseURI();

		NodeInfo level = mapLevel.get(key);
		if ((level == null) || (!level.getConfiguration().isCompatible(context.getConfiguration()))) {
			try {
				List result = (List) e.evaluate("/md/*/level[@code='" + defType + "'][1]", context,
						XPathConstants.NODESET);
				if (result.size() == 1) {
					mapLevel.put(key, (NodeInfo) result.get(0));
				}
				return result;
			} catch (XPathExpressionException ex) {
				throw ex;
			}
		}
		List list = new ArrayList();
		list.add(level);

		return list;
	}

	
	public static List getLevelByRef(XPathContext ctx,NodeInfo context, String defType)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluatorI e = getXPathEvaluator(context, (ctx == null) ? null : ctx.getController());

		if ((defType == null) || (defType.equals(""))) {
			defType = (String) e.evaluate("@defType", context);
		}
		NodeInfo level = (NodeInfo) mapLevel.get(defType);
		if ((level == null) || (!level.getConfiguration().isCompatible(context.getConfiguration()))) {
			
			List result = (List) e.evaluate("/*/level[@code='" + defType + "'][1]", context, XPathConstants.NODESET);
			//le code ne correspond pas
			//il existe 1 references sur une autre row de niveaux
			if((result != null) && (result.isEmpty())) {
				String refValue = (String) e.evaluate("ancestor-or-self::*/@md:ref[1]", context);
				if(refValue != null) {
					result = getRef(null,context, refValue);
					if(result != null && !result.isEmpty()) {
						return getLevelByRef(ctx, (NodeInfo) result.get(0), defType);
					}
				}
			}
			if ((result != null) && (result.size() == 1)) {
				mapLevel.put(defType, (NodeInfo) result.get(0));
			}
			return result;
		}
		List list = new ArrayList();
		list.add(level);

		return list;
	}

	public static List getAncestorOrSelf(XPathContext ctx, NodeInfo context, String expression)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluatorI e = getXPathEvaluator(context, (ctx == null) ? null : ctx.getController());
		
		List result = (List) e.evaluate("ancestor-or-self::" + expression, context, XPathConstants.NODESET);
		if (result.size() == 0) {
			String refValue = (String) e.evaluate("ancestor-or-self::*/@md:ref[1]", context);
			if ((refValue == null) || (refValue.equals(""))) {
				refValue = (String) e.evaluate("ancestor-or-self::*/@ref[1]", context);
			}
			if (refValue != null) {
				result = getRef(ctx, context, refValue);
				if ((result != null) && (result.size() > 0)) {
					return getAncestorOrSelf(ctx, ((NodeInfo) result.get(0)), expression);
				}
			}
		}
		return result;
	}

	/**
	 * Spaces in the file are encoded as %20 before the key is built, so "a b.xml" and "a%20b.xml"
	 * share a cache entry. Entries are keyed by "id#documentKey". A cached list is dropped when
	 * its first node's configuration is no longer compatible with the context's.
	 */
	public static List getRef(XPathContext ctx, NodeInfo context, String file, String id, XPathEvaluator e)
			throws XPathExpressionException, TransformerException, URISyntaxException {
	
		file = file.replace(" ", "%20");
		String documentKey = getDocumentKey(context, file);
		if ((refCache != null) ) {
			
			List tmp = (List) refCache.get(id + "#" + documentKey);
			if ((tmp != null) && (!tmp.isEmpty()) && (!((NodeInfo) tmp.get(0)).getConfiguration()
					.isCompatible(context.getConfiguration()))) {
				tmp = null;
				refCache.remove(id + "#" + documentKey);
			}
			if (tmp != null) {
				return tmp;
			}
		}
		// A document that fails to load is treated as not found, so the method returns null
		// instead of throwing.
		DocumentInfo doc = null;
		try {
			doc = document(ctx, context, file);
		} catch (TransformerException e1) {
		}
		if (doc != null) {
			List result = getLocalRef(ctx, doc, id);
			if (result == null) {
				return null;
			}
			if (refCache != null) {
				refCache.put(id + "#" + documentKey, result);
			}
			return result;
		}
		return null;
	}

	
	/**
	 * Empties the per-document id cache and both evaluator maps, so the next evaluation builds new
	 * evaluators. refCache, mapLevel and the XPath caches are not touched and have their own reset
	 * methods.
	 */
	public static void clear() {
		cachedObjectsByIds.clear();
		evaluatorWithControllerMap.clear();
		evaluatorWithoutControllerMap.clear();
		cachedObjectsByIds.clear();
	}
	
	/**
	 * For each document root, maps an id to the node list found for it; filled by getLocalRef.
	 */
	static Map<DocumentInfo, Map<String, List>> cachedObjectsByIds = new HashMap<DocumentInfo, Map<String, List>>();	
	
	private static List getLocalRef(XPathContext ctx, NodeInfo context, String id)
			throws XPathExpressionException, TransformerException {
		if((id != null) && (!id.isEmpty())) {			
			Map<String, List> m = cachedObjectsByIds.get(context.getDocumentRoot());
			if(m == null) {
				m = new HashMap<String, List>();
				cachedObjectsByIds.put(context.getDocumentRoot(), m);				
			}
		
			List o = m.get(id);
			if(o == null) {
				XPathEvaluator e = getXPathEvaluator(context, (ctx == null) ? null : ctx.getController());
				if(id.contains("?")) {
					id = id.substring(0, id.indexOf("?"));
				}
				List result = (List) e.evaluate("//*[@id='" + id + "'][1]", context, XPathConstants.NODESET);	
				o = result;
				m.put(id, result);
			}
			return (List)o ; 
		}
		return null;
	}

	/**
	 * Rewrites a condition over keywords such as INS or PK into XPath-like text. A bare keyword
	 * becomes " [KW] ", and "!KW", "!(KW)" or "NOT KW" become "not([KW])". Quoted 'KW' and
	 * existing [KW] are swapped for placeholders first and restored afterwards, so they stay as
	 * they are. For example, "INS AND !UPD" becomes " [INS]  and not([UPD])".
	 */
	public static String translateExpToXsl(String string) {
		String result = string;
		Set<String> keywords = new HashSet<String>();
		keywords.add("INS");
		keywords.add("UPD");
		keywords.add("TRG");
		keywords.add("WRK");
		keywords.add("SRC");
		keywords.add("UK");
		keywords.add("PK");
		keywords.add("REW");
		keywords.add("MAP");

		// HashSet iteration order is not fixed, so keywords are processed in no set order.
		Iterator<String> i = keywords.iterator();
		while (i.hasNext()) {
			String elt = (String) i.next();
			String elt2 = "%" + elt + "%";
			String elt3 = "¤3¤";
			result = result.replaceAll("'" + elt + "'", elt3);
			String elt4 = "¤4¤";
			result = result.replaceAll("\\[" + elt + "\\]", elt4);
			result = result.replaceAll(elt, elt2);
			result = result.replaceAll("!" + elt2, "not([" + elt + "])");
			result = result.replaceAll("!\\(" + elt2 + "\\)", "not([" + elt + "])");

			result = result.replaceAll("NOT " + elt2, "not([" + elt + "])");
			result = result.replaceAll(elt2, " [" + elt + "] ");

			result = result.replaceAll(elt3, "'" + elt + "'");
			result = result.replaceAll(elt4, "[" + elt + "]");
		}
		// Only upper-case AND and OR with a space on each side are lowered.
		result = result.replaceAll(" AND ", " and ");
		result = result.replaceAll(" OR ", " or ");
		return result;
	}

	/**
	 * Turns a path into a file URI string. Backslashes become '/', and a drive letter at index 1
	 * gives "file:/C:/x". An existing "file:/" prefix is kept as it is. Other paths are
	 * URL-encoded with '/' and spaces restored, so "/tmp/a b" becomes "file:/tmp/a%20b". "%20" is
	 * decoded first, so an already encoded space is not encoded twice.
	 */
	public static String addFileScheme(String path) throws URISyntaxException {
		String path2 = path.replace('\\', '/');

		if (path2.indexOf(":") == 1) {
			return "file:/" + path2;
		}
		if (path2.startsWith("file:/")) {
			return path2;
		}
		if (path2.startsWith("/"))
			return "file:" + URLEncoder.encode(path2.replace("%20", " ")).replace("%2F", "/").replace("+", "%20");
		return "file:/" + URLEncoder.encode(path2.replace("%20", " ")).replace("%2F", "/").replace("+", "%20");
	}

	private static URI pathToURI(String path) throws URISyntaxException {
		return new URI(OneProcCompilation.formatURI(addFileScheme(path)));
	}

	

	/**
	 * Climbs one "../" for every name in the base path except the last, then appends the supplied
	 * path without its leading slash. For a base of /a/b/c.xml and a supplied /x/y.xml the result
	 * is "../../x/y.xml". The base must convert to a file-system Path, which Path.of requires.
	 */
	public static String relativizeURI(String baseUriAsString, String suppliedUriAsString) throws URISyntaxException {
		URI baseURI = new URI(OneProcCompilation.formatURI(baseUriAsString)).normalize();
		StringBuilder b = new StringBuilder();
		
		for(int i = 0; i< Path.of(baseURI).getNameCount() -1; i++) {
			b.append("../");
		}
		URI suppliedURI = new URI(OneProcCompilation.formatURI(suppliedUriAsString)).normalize();
		b.append(suppliedURI.getPath().substring(1));
		return b.toString();
	}

	/**
	 * Spaces are encoded before conversion, so the URI constructor accepts paths that contain
	 * them.
	 */
	public static String normalizeURI(String path1) throws URISyntaxException {
		URI uri = pathToURI(path1.replace(" ", "%20")).normalize();
		return uri.toString();
	}

	public static String resolveURI(String uri) {
		return OneProcCompilation.unformatURI(uri);
	}

	/**
	 * Supports "name", "exists" (as "true" or "false"), "parent" and "extension"; any other
	 * infoName returns null. The extension is the text after the last dot, so "x.tar.gz" gives
	 * "gz", and a name without a dot gives "".
	 */
	public static String getFileInfo(String path, String infoName) throws URISyntaxException {
		URI uri = pathToURI(path.replace(" ", "%20").replace("//", "/").replace("\\\\", "/"));
		if (infoName.equals("name"))
			return new File(uri).getName();
		if (infoName.equals("exists"))
			return new File(uri).exists() ? "true" : "false";
		if (infoName.equals("parent"))
			return new File(uri).getParent();
		if (infoName.equals("extension")) {
			String fileName = new File(uri).getName();
			return fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
		}
		return null;
	}

	public static String[] motifList(String vExpression, String pattern) {
		return StringUtils.motifList(vExpression, pattern);
	}

	public static String resolveExpressionValue(NodeInfo node) throws XPathException, XPathExpressionException {
		XPathEvaluator e = getXPathEvaluator(node, null);
		String vExpression = node.getStringValue();
		String ret = vExpression;
		for (String paramName : ParsingUtils.variableList$(vExpression)) {
			String value = (String) e.evaluate("ancestor::*/parameter[@name='" + paramName + "'][1]/@value", node);
			if ((value != null) && (value.equals("")))
				value = "";
			if (value != null) {
				value = value.replaceAll("\\$", "µ¤µ¤");
				ret = ret.replaceAll("\\$\\{" + paramName + "\\}\\$", Matcher.quoteReplacement(value));
				ret = ret.replaceAll("µ¤µ¤", "\\$");
			}
		}
		return ret;
	}

	/**
	 * The path is the plain concatenation of currentPath and relativePath, so currentPath must end
	 * with a separator. The file is read whole using the encoding in the file.encoding system
	 * property, in chunks of 8192 characters; the first pass of the loop appends nothing.
	 */
	public static String includeFile(String relativePath, String currentPath) throws URISyntaxException, IOException {

		String path = currentPath + relativePath;

		path = OneProcCompilation.formatURI(path);
		URI uri = new URI(path);

		uri = uri.normalize();
		File file = new File(uri);
		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis)) {
			StringBuilder sb = new StringBuilder();
			try (InputStreamReader isr = new InputStreamReader(bis, System.getProperty("file.encoding"))) {
				int count = 0;
				char[] chars = new char[8192];
				do {
					sb.append(chars, 0, count);
					count = isr.read(chars);
				} while (count != -1);
			}
			return sb.toString();
		}
	}

	public static String replaceAll(String str, String target, String replacement) {
		return StringUtils.replaceAll(str, target, replacement);
	}

	public static String replaceAll(String src, String[] regexp, String[] replacement) {
		return StringUtils.replaceAll(src, regexp, replacement);
	}

	public static String replaceAll2(String src, String regex1, String regex2, String replacement) {
		return Strings.replaceAll2(src, regex1, regex2, replacement);
	}


	/**
	 * These delegate to XpathCache, which holds the cache state.
	 */
	public static NodeInfo xpathCache(XPathContext c, NodeInfo convertFile, String query)
			throws XPathExpressionException {
		return XpathCache.xpathCache(c, convertFile, query);
	}

	public static NodeInfo xpathCache(XPathContext c, String query) throws XPathExpressionException {
		return XpathCache.xpathCache(c, query);
	}

	public static void resetXpathCache() {
		XpathCache.resetXpathCache();
	}

	/**
	 * The context's base URI is turned into a file URI and the file is resolved against it, so a
	 * base of file:/p/m.xml and a file of x.xml give file:/p/x.xml. The encoded brackets and
	 * percent sign are then decoded, so keys match across encodings.
	 */
	private static String getDocumentKey(NodeInfo context, String file)
			throws URISyntaxException {
		URI baseUri = pathToURI(context.getBaseURI());
		URI uri2 = baseUri.resolve(OneProcCompilation.formatURI(file));
		return uri2.toString().replace("%5B", "[").replace("%5D", "]").replace("%25","%");
	}
	
	/**
	 * Looks in the configuration's global pool, then the controller's pool, and builds the
	 * document through the URI resolver only when neither has it. Under a
	 * Configuration4Generation, a file that does not exist on disk is looked up with ".tmp" added
	 * instead. The loaded document is added to the global pool under its key, so later calls find
	 * it there. The key must convert to a file URI, because new File(uri) needs one.
	 */
	public static DocumentInfo document(XPathContext ctx, NodeInfo context, String file)
			throws URISyntaxException, TransformerException {
		
		String documentKey = getDocumentKey(context, file);
		
		final java.net.URI uri = new URI(OneProcCompilation.formatURI(documentKey));
		DocumentInfo doc = null;
		if (!new File(uri).exists() && context.getConfiguration() instanceof Configuration4Generation) {
			file =  file += ".tmp";
			documentKey = getDocumentKey(context, file);
		}
		doc = context.getConfiguration().getGlobalDocumentPool().find(documentKey);
		if ((doc == null) && (ctx != null)) {
			doc = ctx.getController().getDocumentPool().find(documentKey);
		}
		if (doc == null) {
						
			Source source = context.getConfiguration().getURIResolver().resolve(
					file, context.getBaseURI());
			
			try {
				doc = context.getConfiguration().buildDocument(source);
			} catch (Exception ex) {
				throw new TransformerException(ex);
			}
		}
		if (doc != null) {
			context.getConfiguration().getGlobalDocumentPool().add(doc, documentKey);
		}

		
		return doc;

	}

	public static void resetXpathPatternMapper() {
		xpathPatternMapper = null;
	}

	public static void resetXpathExpressionCache() {
		xpathExpressionCache = new TreeMap<String, NodeInfo>();
	}

	/**
	 * Creates an empty refCache; until this is called, getRef does not cache.
	 */
	public static void resetRefCache() {
		refCache = new TreeMap<String, List>();
	}

	public static void resetMapLevel() {
		mapLevel = new TreeMap<String, NodeInfo>();
	}

	public static String pattern(XPathContext c, String pattern) {
		return pattern(c, pattern, (ValueRepresentation) null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1) {
		return pattern(c, pattern, p1, null, null, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2) {
		return pattern(c, pattern, p1, p2, null, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3) {
		return pattern(c, pattern, p1, p2, p3, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4) {
		return pattern(c, pattern, p1, p2, p3, p4, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5) {
		return pattern(c, pattern, p1, p2, p3, p4, p5, null, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5, ValueRepresentation p6) {
		return pattern(c, pattern, p1, p2, p3, p4, p5, p6, null, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5, ValueRepresentation p6,
			ValueRepresentation p7) {
		return pattern(c, pattern, p1, p2, p3, p4, p5, p6, p7, null, null);
	}

	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5, ValueRepresentation p6,
			ValueRepresentation p7, ValueRepresentation p8) {
		return pattern(c, pattern, p1, p2, p3, p4, p5, p6, p7, p8, null);
	}

	/**
	 * Expands a template in two passes over the context item. First, each {expr} is evaluated as
	 * XPath with the given resolver, its values are joined and brackets in the result are masked,
	 * so the second pass does not treat them as codes. Then each [code] is evaluated through
	 * mdj:xpath and replaced by its first result. Doubled braces and brackets are escapes: "{{x}}"
	 * comes out as "{x}". If the context item is not a node, both kinds of code become empty text.
	 */
	public static String pattern(XPathContext c, String pattern, XPathVariableResolver xPathVariableResolver) {
		if ((pattern == null) || (pattern.equals(""))) {
			return pattern;
		}

		// The var-tag handling wraps the whole expansion: remove runs first and restore runs
		// before the markers are turned back.
		RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(pattern);

		pattern = rarsc.remove();

		String startAcc = "¤€€¤";
		String endAcc = "¤££¤";
		String startCroch = "¤€£¤";
		String endCroch = "¤£€¤";

		pattern = pattern.replaceAll("\\{\\{", startAcc);
		pattern = pattern.replaceAll("\\}\\}", endAcc);

		String[] list = Functions.motifList(pattern, "\\{[^}]*\\}");
		for (String code : list) {
			Object rawValue = null;
			if (c.getContextItem() instanceof NodeInfo) {
				try {
					rawValue = evaluate(c, (NodeInfo) c.getContextItem(), code, xPathVariableResolver);
				} catch (XPathException | XPathExpressionException | XSLException e) {
					logger.error("Failed to evaluate pattern {}", code, e);
				}
			}
			String value = "";

			if ((rawValue instanceof List)) {
				for (Object elt : (List) rawValue) {
					if ((elt instanceof ValueRepresentation)) {
						try {
							value += ((ValueRepresentation) elt).getStringValue();
						} catch (XPathException e) {
							logger.error("unexpected", code, e);
						}
					} else
						value += elt.toString();
				}
			} else if ((rawValue instanceof String)) {
				value = (String) rawValue;
			} else if (rawValue != null) {
				value = rawValue.toString();
			}
			value = value.replaceAll("\\[", startCroch);
			value = value.replaceAll("\\]", endCroch);
			// The code is regex-escaped before use, so XPath characters such as '*' or '(' match
			// literally.
			pattern = Functions.replaceAll(pattern, "\\{" + ParsingUtils.replaceRegexpString(code) + "\\}", value);
		}
		pattern = pattern.replaceAll("\\[\\[", startCroch);
		pattern = pattern.replaceAll("\\]\\]", endCroch);

		list = Functions.motifList(pattern, "\\[[^]]*\\]");
		for (String code : list) {
			List<String> rawList = null;
			if (c.getContextItem() instanceof NodeInfo) {
				try {
					rawList = evaluate(c, (NodeInfo) c.getContextItem(), "mdj:xpath(.,'[" + code + "]')");
				} catch (XPathException | XPathExpressionException | XSLException e) {
					logger.error("Failed to evaluate xPath {}", code, e);
				}
			}
			// Only the first result is used, and an empty or failed evaluation gives "".
			Object value = (rawList != null) && (rawList.size() > 0) ? rawList.get(0) : "";
			String tmp = value.toString();
			pattern = Functions.replaceAll(pattern, "\\[" + ParsingUtils.replaceRegexpString(code) + "\\]", tmp);
		}
		pattern = rarsc.restore(pattern);
		pattern = pattern.replaceAll(startAcc, "{");
		pattern = pattern.replaceAll(endAcc, "}");
		pattern = pattern.replaceAll(startCroch, "[");
		pattern = pattern.replaceAll(endCroch, "]");

		return pattern;
	}

	/**
	 * Binds p1 to p9 as $p1 to $p9, in the same way as the evaluate overload.
	 */
	public static String pattern(XPathContext c, String pattern, ValueRepresentation p1, ValueRepresentation p2,
			ValueRepresentation p3, ValueRepresentation p4, ValueRepresentation p5, ValueRepresentation p6,
			ValueRepresentation p7, ValueRepresentation p8, ValueRepresentation p9) {
		return pattern(c, pattern,
				(p1 == null) && (p2 == null) && (p3 == null) && (p4 == null) ? null : new XPathVariableResolver() {
					public Object resolveVariable(QName variableName) {
						String v = variableName.getLocalPart();
						if (v.equals("p1")) {
							return p1;
						} else if (v.equals("p2")) {
							return p2;
						} else if (v.equals("p3")) {
							return p3;
						} else if (v.equals("p4")) {
							return p4;
						} else if (v.equals("p5")) {
							return p5;
						} else if (v.equals("p6")) {
							return p6;
						} else if (v.equals("p7")) {
							return p7;
						} else if (v.equals("p8")) {
							return p8;
						} else if (v.equals("p9")) {
							return p9;
						}
						return null;
					}
				});
	}

	/**
	 * Reads the first eight bytes of the string's platform-encoded bytes as a big-endian long and
	 * prints it in base 36. A string shorter than eight bytes makes ByteBuffer throw.
	 */
	public static String reduceUUID(String uuid) {
		long l = ByteBuffer.wrap(uuid.getBytes()).getLong();
		return Long.toString(l, 36);
	}

	public static String toJavaProperties(NodeInfo context) throws Exception {
		Properties prop = new Properties();

		XPathEvaluatorI e = getXPathEvaluator(context, null);
		for (Object o : (Collection) e.evaluate("@*", context, XPathConstants.NODESET)) {
			String s = ((NodeInfo) o).getDisplayName();
			String v = ((NodeInfo) o).getStringValue();
			prop.put(s, v);
		}

		for (Object o : (Collection) e.evaluate("*[@position!='']", context, XPathConstants.NODESET)) {
			String s = (String) e.evaluate("concat(./name(), '|', @position, '|', @key , '|', ./text())", o,
					XPathConstants.STRING);
			String[] p = s.split("\\|");
			if (p.length >= 4) {
				prop.put(p[0] + "." + p[1], p[3]);
				if (!p[2].isEmpty()) {
					prop.put(p[0] + "." + p[1] + ".key", p[2]);
				}
			}
		}

		// Properties.store writes its usual date comment line ahead of the entries.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		prop.store(bos, null);
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * Same mapping as the other overload, but only attributes and child element names in
	 * allowedProperties are kept, and the store failure is rethrown as an XPathException.
	 */
	public static String toJavaProperties(NodeInfo context, Collection<String> allowedProperties)
			throws XPathExpressionException, XPathException {
		Properties prop = new Properties();
		XPathEvaluatorI e = getXPathEvaluator(context, null);
		for (Object o : (Collection) e.evaluate("@*", context, XPathConstants.NODESET)) {
			String s = ((NodeInfo) o).getDisplayName();
			String v = ((NodeInfo) o).getStringValue();
			if (allowedProperties.contains(s))
				prop.put(s, v);
		}
		for (Object o : (Collection) e.evaluate("*[@position!='']", context, XPathConstants.NODESET)) {
			String s = (String) e.evaluate("concat(./name(), '|', @position, '|', @key , '|', ./text())", o,
					XPathConstants.STRING);
			String[] p = s.split("\\|");
			if ((p.length >= 4) && (allowedProperties.contains(p[0]))) {
				prop.put(p[0] + "." + p[1], p[3]);
				if (!p[2].isEmpty()) {
					prop.put(p[0] + "." + p[1] + ".key", p[2]);
				}
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			prop.store(bos, null);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new XPathException("unexpected", ex);
		}
	}

	/**
	 * When a path holds more than one '#', only the last one stays a fragment marker and the
	 * others are encoded as %23: "a#b#c" becomes "a%23b#c". Paths with at most one '#' are
	 * returned unchanged.
	 */
	public static String formatUriPreservingFragment(String path) {
		String[] p = path.split("#");
		if (p.length > 2) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < p.length; i++) {
				if (i == p.length - 1) {
					b.append("#");
				} else if (i > 0) {
					b.append("%23");
				}
				b.append(p[i]);
			}
			return b.toString();
		}
		return path;
	}
}
