package com.drarara.xdi.designer.generation.xsl.global;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.instruct.Bindery;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.xpath.XPathEvaluator;

/**
 * Indy nat customization.
 * whith the controller we copy the bindery (needed for variables).
 */

/**
 * An XPathEvaluator provides the capability to compile and run XPath
 * expressions. This class is Saxon's implementation of the JAXP 1.3 XPath API.
 * 
 * <p>
 * An XPathEvaluator may be used to compile multiple expressions. It is not
 * thread-safe. There is no requirement for an XPathEvaluator to be used from
 * the same thread that was used to construct it. Only one expression can be
 * compiled or evaluated at a time. The same XPathEvaluator can be used to
 * evaluate multiple expressions sequentially.
 * 
 */
public class XPathEvaluatorI extends XPathEvaluator {

	/**
	 * Message emitter handed to every expression run through evaluate2; it stays null until
	 * setMessageEmitter or initControler supplies one.
	 */
	protected Receiver receiver;
	/**
	 * When non-null, expressions compiled from now on are bound to this controller instead of to
	 * the evaluator's own executable.
	 */
	protected Controller controller;

	/**
	 * Construct an XPathEvaluator for processing a supplied document. This
	 * constructory is somewhat less general than as defined in the JAXP API,
	 * because it does not provide a SchemaSupplier that can be used to supply
	 * the schema. Where a schema is required, it must be pre-registered to the
	 * default configuration in use.
	 * 
	 * @param source
	 *            A Source object representing the source document to be
	 *            processed.
	 * @throws XPathException
	 *             if the document cannot be successfully parsed.
	 */

	public XPathEvaluatorI(Source source) throws XPathException {
		super(source);
	}

	/**
	 * Construct an XPathEvaluator using a supplied Configuration. This
	 * constructor is useful when when using the JAXP XPath API to process
	 * source documents supplied as NodeInfo instances, perhaps obtained using a
	 * parser that is native to the Saxon Configuration.
	 * 
	 * @param config
	 *            The Saxon Configuration. It is the caller's responsibility to
	 *            ensure that the configuration is initialized to the right
	 *            state. In particular, if XSD schema-aware processing is
	 *            required, the caller should ensure that any required schemas
	 *            have been loaded.
	 */

	public XPathEvaluatorI(Configuration config) {
		super(config);
	}

	/**
	 * Sets the message emitter.
	 * 
	 * @param messageEmitter
	 *            the new message emitter
	 */
	public void setMessageEmitter(Receiver messageEmitter) {
		receiver = messageEmitter;
	}

	/**
	 * Inits the controler.
	 * 
	 * @param controller
	 *            the controller
	 */
	public void initControler(Controller controller) {
		// Stored before the null check, so passing null detaches the controller and later
		// compilations bind to the executable. Expressions already in the compile2 cache keep the
		// binding they were compiled with.
		this.controller = controller;
		if (controller == null) {
			return;
		}
		// Expressions then emit messages to the same destination as the running transformation.
		setMessageEmitter(controller.getMessageEmitter());
		// The cast requires the controller's executable to hold a FunctionLibraryList; anything
		// else throws ClassCastException. Sharing it lets compiled expressions call the same
		// functions as the stylesheet.
		FunctionLibraryList fl = (FunctionLibraryList) controller
				.getExecutable().getFunctionLibrary();
		getExecutable().setFunctionLibrary(fl);
		getExecutable().setRuleManager(controller.getExecutable().getRuleManager());
		//Directly Copy the bindery member.
		Bindery b = controller.getBindery();
		// Skipped when the stylesheet has no global variable map. The slot count is overwritten
		// but entries are appended, so global variable slot numbers line up with the controller's
		// bindery only on the first copy into a given map.
		if (b.getGlobalVariableMap()!=null) {
			SlotManager sm = getExecutable().getGlobalVariableMap();
			sm.setNumberOfVariables(b.getGlobalVariableMap().getNumberOfVariables());
			for (Object o:b.getGlobalVariableMap().getVariableMap()) {
				sm.getVariableMap().add(o);
			}
		}
	}

	/** The namespaces. */
	private static Map<String, String> namespaces = new HashMap<String, String>();
	
	/** The uris. */
	private static Map<String, String> uris = new HashMap<String, String>();

	/**
	 * Inits the namespaces.
	 */
	public void initNamespaces() {
		// Prefixes resolve through the static maps shared by every instance; an unknown prefix or
		// URI yields null.
		this.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return namespaces.get(prefix);
			}

			public String getPrefix(String namespaceURI) {
				return uris.get(namespaceURI);
			}

			@SuppressWarnings("rawtypes")
			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
	}

	/**
	 * Run on XPath expression, return the raw Saxon object that represents the
	 * result.
	 * 
	 * @param expr
	 *            XPath expression to be executed
	 * @param source
	 *            NodeInfo object representing the source document or element
	 *            against which the expression will be evaluated
	 * @param returnType
	 *            Must be one of the constants BOOLEAN, NUMBER, STRING, NODE, or
	 *            NODESET. Other JAXP-defined return types such as INTEGER or
	 *            LONG are not allowed.
	 * @param doJavaConvertion
	 *            if set to {@code false} then the compiler doesn't try to adapt the
	 *            return value to a java object and return the XDM value.
	 * @return a Java object of the type corresponding to the declared return
	 *         type, or null if the expression returns the empty sequence and
	 *         the required type is NUMBER, STRING, or NODE.
	 * @throws XPathExpressionException
	 *             if evaluation fails
	 */
	public Object evaluate2(String expr, Object source, QName returnType,
			boolean doJavaConvertion) throws XPathExpressionException {
		// Blank or whitespace-only text returns null without compiling; a null expr throws
		// NullPointerException here.
		if (expr.trim().equals("")) {
			return null;
		}
		// The compiled expression may come from the cache and be shared, so the emitter is reset
		// on each call and the last caller's emitter wins.
		XPathExpressionImplI exp = compile2(expr, doJavaConvertion);
		exp.setMessageEmitter(receiver);
		return exp.evaluate(source, returnType);
	}

	/** The cached x path expression. */
	private HashMap<String, XPathExpressionImplI> cachedXPathExpression = new HashMap<String, XPathExpressionImplI>();

	/**
	 * Compile an expression.
	 * 
	 * @param expr
	 *            the expr
	 * @param doJavaConvertion
	 *            if set to {@code false} then the compiler doesn't try to adapt the
	 *            return value to a java object and return the XDM value.
	 * @return a compiled expression, in which variables are identified by their
	 *         QName, and prefixes in function names are resolved using the
	 *         compile-time namespace context
	 * @throws NullPointerException
	 * @throws XPathExpressionException
	 *             if expr is null or zero-length, or if an error is detected in
	 *             expr.
	 */
	public XPathExpressionImplI compile2(String expr, boolean doJavaConvertion)
			throws XPathExpressionException {
		if (expr == null) {
			throw new java.lang.NullPointerException("expr");
		}
		try {
			// The flag is part of the key because the same text yields different results with and
			// without conversion, e.g. "count(x).true" and "count(x).false" are separate entries.
			// Entries are never evicted.
			String cacheKey = expr + "." + doJavaConvertion;
			XPathExpressionImplI x = cachedXPathExpression.get(cacheKey);
			if (x == null) {
				cachedXPathExpression.put(cacheKey,
						x = createExpressionInternal2(expr, doJavaConvertion));
			}
			return x;
		} catch (XPathException e) {
			throw new XPathExpressionException(e);
		}
	}

	/** The basecached x path expression. */
	private HashMap<String, XPathExpression> basecachedXPathExpression = new HashMap<String, XPathExpression>();

	/**
	 * Compile an expression.
	 * 
	 * @param expr
	 *            the expr
	 * @return a compiled expression, in which variables are identified by their
	 *         QName, and prefixes in function names are resolved using the
	 *         compile-time namespace context
	 * @throws NullPointerException
	 * @throws XPathExpressionException
	 *             if expr is null or zero-length, or if an error is detected in
	 *             expr.
	 */
	public XPathExpression compile(String expr)
			throws XPathExpressionException {
		if (expr == null) {
			throw new java.lang.NullPointerException("expr");
		}
		// Kept apart from the compile2 cache because these objects come from the superclass and
		// are not XPathExpressionImplI. A compile error throws before anything is stored.
		XPathExpression x = basecachedXPathExpression.get(expr);
		if (x == null) {
			basecachedXPathExpression.put(expr,
					x = super.compile(expr));
		}
		return x;
	}

	static {
		// Each prefix is registered both ways so that getPrefix is the inverse of getNamespaceURI.
		// The "java:" URIs bind a prefix to a Java class for Saxon extension function calls. If
		// two prefixes share a URI, the later one wins in uris.
		namespaces.put("mdj",
				"java:com.drarara.xdi.designer.generation.xsl.global.Functions");
		uris.put(namespaces.get("mdj"), "mdj");
		namespaces
				.put("mdv",
						"java:com.drarara.xdi.designer.generation.xsl.global.Variables");
		uris.put(namespaces.get("mdv"), "mdv");
		namespaces
				.put("mds",
						"java:com.drarara.xdi.designer.generation.xsl.global.Strings");
		uris.put(namespaces.get("mds"), "mds");
		namespaces.put("md", "http://www.torrimex.com/md");
		uris.put(namespaces.get("md"), "md");
		namespaces.put("set", "http://exslt.org/sets");
		uris.put(namespaces.get("set"), "set");
		namespaces.put("tech", "http://www.torrimex.com/tech");
		uris.put(namespaces.get("tech"), "tech");
		namespaces.put("user", "http://www.torrimex.com/user");
		uris.put(namespaces.get("user"), "user");
		namespaces.put("rdbms", "http://www.torrimex.com/rdbms");
		uris.put(namespaces.get("rdbms"), "rdbms");
		namespaces.put("ref", "http://www.torrimex.com/re");
		uris.put(namespaces.get("ref"), "ref");
		namespaces.put("internal", "http://www.torrimex.com/internal");
		uris.put(namespaces.get("internal"), "internal");
		namespaces.put("indyParse", "http://www.torrimex.com/indyParse");
		uris.put(namespaces.get("indyParse"), "indyParse");
		namespaces.put("udf","http://www.torrimex.com/udf");
		uris.put(namespaces.get("udf"), "udf");
	}

	/**
	 * Parse, type-check and allocate slots for an XPath expression, and wrap
	 * the result in an XPathExpressionImplI bound to the current controller if
	 * there is one, otherwise to the executable.
	 * 
	 * @param exp
	 *            The XPath expression text.
	 * @param doJavaConvertion
	 *            if set to {@code false} then the result is returned as the XDM
	 *            value instead of being adapted to a java object.
	 * @throws XPathException
	 *             If the expression is syntactically incorrect or otherewise
	 *             invalid.
	 */

	protected XPathExpressionImplI createExpressionInternal2(String exp,
			boolean doJavaConvertion) throws XPathException {
		// Parsed against this evaluator's static context, so prefixes and functions resolve as set
		// up by initNamespaces and initControler.
		Expression expr = ExpressionTool.make(exp, getStaticContext(), 0, -1,
				1, false);
		ExpressionVisitor visitor = ExpressionVisitor
				.make(getStaticContext());
		visitor.setExecutable(getExecutable());
		// Checked against the most general item type; conversion to the requested result type
		// happens only in evaluate.
		expr = visitor.typeCheck(expr, Type.ITEM_TYPE);
		// Each expression gets its own slot manager with local variable slots numbered from 0;
		// evaluate opens a stack frame sized from this map.
		SlotManager map = getStaticContext().getConfiguration()
				.makeSlotManager();
		ExpressionTool.allocateSlots(expr, 0, map);
		expr.setContainer(getStaticContext());

		XPathExpressionImplI xpe;

		// The binding is fixed at compile time and, because of the cache, lasts for the life of
		// the cached entry.
		if (controller == null) {
			xpe = new XPathExpressionImplI(expr, getExecutable(),
					doJavaConvertion);
		} else {
			xpe = new XPathExpressionImplI(expr, controller,
					doJavaConvertion);
		}
		xpe.setStackFrameMap(map);
		return xpe;
	}

}
