/*
 * Evaluates named XPath expressions defined in the XML tree around a context node; the expressions
 * arrive through static call methods that take zero to ten parameters. callParams makes one Xpath
 * per context item. The constructor reads the node's defType and id and can answer at once from
 * XpathCache; otherwise it prepares the string parameters and an evaluator with its own variable
 * resolver. eval either runs a literal expression or finds the node's level, builds the
 * xPathExpression matching the motif and evaluates it; a motif holding [code] parts is filled in
 * as a string template instead. Resolved variables can recurse into new Xpath evaluations, and
 * mapping names, expression nodes and parameter-free results live in static caches shared by all
 * instances.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import com.zenriza.libraries.build.parser.sql.RemoveAndRestoreVarTags;
import com.zenriza.libraries.build.utils.XSLException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonNode;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process an expression , a motif
 *
 */
public class Xpath {
	
	/**
	 * Static and shared by every instance; each instance takes its evaluator from it in
	 * initEvaluator.
	 */
	private final static XPathEvaluatorManager EVALUATOR_MGR = new XPathEvaluatorManager();
	
	/**
	 * Resets the shared evaluator manager; instances that already hold an evaluator keep it.
	 */
	public static void clear(){
		EVALUATOR_MGR.clear();
	}
	
	private Logger logger = LogManager.getLogger(Xpath.class);
	/* Object fields */
	XPathContext xpathContext;
	/**
	 * Node in saxon representation
	 */
	NodeInfo context;
	/**
	 * Set only when the first item of the context argument is a string; eval then evaluates it
	 * directly against the context item.
	 */
	String expression;
	String motif;
	/**
	 * Same indexes as params2; an entry stays null when its parameter is null or has an empty
	 * string value.
	 */
	String[] stringParams;
	ValueRepresentation[] params2;
	/**
	 * Filled by findLevel, and only when the level lookup yields exactly one node.
	 */
	NodeInfo level;
	XPathEvaluatorI evaluator = null;
	/**
	 * Variable name to XPath expression, taken from the xPathVariable children of the last
	 * expression node that had any.
	 */
	Map<String, String> variableMap;
	private HashMap<String, Object> paramsMap;
	/**
	 * Set to true when the matched expression came from the wider search instead of the level
	 * itself; it is only reported in error messages.
	 */
	private boolean isGlobalExpression;
	private String defType;
	/**
	 * Holds the parameters as quoted literals, each preceded by a comma, so they can be appended
	 * after the code argument of mdj:xpath.
	 */
	private String stringParam;
	private String id;
	/**
	 * A non-null value, whether from the cache or set elsewhere, short-circuits eval.
	 */
	private List result;
	/**
	 * Key under which a parameter-free result is read from and written to XpathCache.
	 */
	private String idCache;
	
	/**
	 * Constructor of XPath call
	 * @param xpathContext
	 * @param context
	 * @param motif
	 * @param params
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 */
	public Xpath(XPathContext xpathContext, ValueRepresentation context, String motif, ValueRepresentation[] params)
			throws XPathExpressionException, TransformerException {
		this.xpathContext = xpathContext;
		
		// A sequence contributes only its first item: a string item becomes the expression and the
		// current context item of the XPath context is used as the node; any other item is cast to
		// NodeInfo.
		if(context instanceof SequenceIterable){
			Object obj = ((SequenceIterable) context).iterate(xpathContext).next();
			if(obj instanceof StringValue){
				this.expression = ((StringValue) obj).getStringValue();
				this.context = (NodeInfo) xpathContext.getContextItem();
			}else{
				this.context = (NodeInfo) obj;
			}
		}else{
			this.context = (NodeInfo) context;
		}
		
		result = null;
		
		// Both attributes stay null when the context is null, which turns off both the cache and
		// the level search by defType.
		if (this.context instanceof NodeInfo) {
			defType = Navigator.getAttributeValue(this.context, null, "defType");
			id = Navigator.getAttributeValue(this.context, null, "id");
		}

		// The cache is used only for calls without parameters, on nodes with an id, while
		// XpathCache has no caught variables. For example, motif CODE with id 42 gives the key
		// XPATHCODE|42.
		if (params == null && id != null && XpathCache.catchVariableIsEmpty()) {
			// try to get XPATH result already produced
			idCache = "XPATH" + motif + "|" + id;
			if (defType != null) {
				result = XpathCache.getValue(xpathContext, idCache);
				if (result != null) {
					// An early return leaves motif, paramsMap and the evaluator unset, so only
					// eval's first check may run on such an instance.
					return;
				}
			}
		}
		
		this.motif = motif;
		this.paramsMap = new HashMap<String, Object>();
		if (params != null) {
			this.params2 = params;
			stringParams = new String[this.params2.length];
			stringParam = "";
			for (int i = 0; i < params2.length; i++) {
				ValueRepresentation p = params2[i];
				if (p != null) {
					// An empty string is treated like a missing value, so it stays null in
					// stringParams while still adding an empty literal to stringParam.
					if (p.getStringValue() != null && !p.getStringValue().isEmpty())
						stringParams[i] = p.getStringValue();
					String quoted = (stringParams[i] == null ? "" : stringParams[i]);
					// stringParam starts as an empty string, so every parameter takes the comma
					// form; values x and empty give ,'x',''.
					stringParam += (stringParam == null ? "'" + quoted + "'" : ",'" + quoted + "'");
				}
			}
		}
		// Runs last so the resolver captures the final motif and context; it does nothing when the
		// context is null.
		initEvaluator();
	}


	/**
	 * Resolve level for the context
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws URISyntaxException 
	 * @throws XSLException 
	 */
	protected void findLevel() throws XPathExpressionException, TransformerException, URISyntaxException, XSLException {
		// With no context no level can be searched, and callers then fall back to empty or null
		// results.
		if (context == null){
			level = null;
			return;
		}
				
		// Search level corresponding to context
		if (level == null) {
			// A lookup by defType comes first; if it finds nothing, a lookup by reference is
			// tried.
			List<?> levels = Functions.getLevel(xpathContext, context, defType);
			if (levels.isEmpty()){
				levels = Functions.getLevelByRef(xpathContext, context, null);
			}
			// Zero or several matches leave level null, which evaluateLevelAndExpression treats as
			// no level.
			if (levels != null && levels.size() == 1 && levels.get(0) instanceof NodeInfo) {
				level = (NodeInfo) levels.get(0);
			}
		}
	}
	
	/**
	 * evaluate expression for level corresponding to context
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws XSLException 
	 * @throws URISyntaxException 
	 */
	protected List evaluateLevelAndExpression() throws XPathExpressionException, TransformerException, XSLException, URISyntaxException{
		// Every initExpression call below depends on level, which is resolved here.
		findLevel();
		// The motifs are treated as codes written in brackets in the motif, since each one is
		// later replaced as [code] inside it.
		String[] motifs = com.drarara.xdi.designer.generation.xsl.global.Functions.motifList(motif, "\\[[^]]*\\]");
		String strResult = motif;
		
		Object result = null;
		List resultList = new ArrayList();
		// Is assigned only when level is non-null, because the condition below short-circuits, and
		// is reused so the whole motif is not expanded twice.
		String initedMotifExpression = null;

		// without a usable expression, an attribute context holds the expression itself
		if ((level == null || (initedMotifExpression = initExpression(motif)) == null)
				&& context != null 
				&& context.getNodeKind() == Type.ATTRIBUTE
				&& context.getStringValue() != null 
				&& !context.getStringValue().equals("")) {
			String expression = context.getStringValue();
			result = evaluate(expression, XPathConstants.NODESET);
			if (result != null) {
					return (List) result;
			}
		}
		// Without a level, and with no attribute fallback, the result is an empty list rather than
		// null.
		if (level == null) {
			return resultList;
		}

		// A plain motif is evaluated as a node set; a null evaluation gives null here instead of
		// an empty list.
		if (motifs.length == 0) {
			String expression = ( initedMotifExpression == null ? initExpression(motif) : initedMotifExpression);
			result = evaluate(expression, XPathConstants.NODESET);
			if (result != null) {				
				return (List) result;
			}
			return null;
		} else {
			// Each code is evaluated as a string and put in place of its bracketed occurrence. For
			// example, for motif T_[name] where name evaluates to X, the result is a one-element
			// list holding T_X.
			for (String code : motifs) {
				String expression = initExpression(code);
				result = evaluate(expression, XPathConstants.STRING);
				if (result != null) {
					String tmp = result.toString();
					// Var tags are taken out of the value before the replacement and put back into
					// the whole template afterwards, so the regex replacement does not change
					// them.
					RemoveAndRestoreVarTags restorer = new RemoveAndRestoreVarTags(tmp);
					tmp = restorer.remove();		
					
					strResult = Functions.replaceAll(strResult, "\\[" + code + "\\]", tmp);
					strResult = restorer.restore(strResult);
				} else {
					// A code with no expression or value is simply removed from the template.
					strResult = Functions.replaceAll(strResult, "\\[" + code + "\\]", "");
				}
			}
			List res = new ArrayList();
			res.add(strResult);
			return res;
		}
	}
	/**
	 * Translates a code through the static name-to-name map, returning the code itself when it has
	 * no mapping or maps to an empty string.
	 */
	private String mapper(String oldName) {
		if (Functions.xpathPatternMapper == null) {			
			// The map is built once from the name and map attributes of md:xpathMapper()//xpath;
			// if the first query fails, it stays null and the build is tried again on the next
			// call.
			try {
				List result = (List) delegateEvaluate("md:xpathMapper()//xpath", context, XPathConstants.NODESET);
				Functions.xpathPatternMapper = new TreeMap<String, String>();
				for (Object node : result){
					String name = delegateEvaluate("@name", node);
					String newname = delegateEvaluate("@map", node);
					Functions.xpathPatternMapper.put(name, newname);
				}
			} catch (XPathExpressionException e) {
			}
		}
		if (Functions.xpathPatternMapper != null){
			String newPart = Functions.xpathPatternMapper.get(oldName);
			if (newPart != null && !newPart.isEmpty()){
				return newPart;
			}
		}
		return oldName;
	}
	
	/**
	 * initialize XPath expression to evaluate from code and context
	 * @param code
	 * @return
	 * @throws XPathExpressionException
	 * @throws XSLException
	 */
	protected String initExpression(String code) throws XPathExpressionException, XSLException {
		// Codes are embedded in single-quoted XPath literals below, so a code with an apostrophe
		// yields no expression.
		if (code == null || code.contains("'")){
			return null;
		}
		// Mapping is applied both to the whole code and, after case conversion, to its first
		// segment.
		String mappedCode = mapper(code);
		
		
		String part1 = null;
		String part2 = null;
		// Only the first slash splits: tableName/columns/name gives part1 tableName and part2
		// columns/name.
		if(mappedCode.indexOf("/")>-1){
			 part1 = mappedCode.substring(0,mappedCode.indexOf("/"));
			 part2 = mappedCode.substring(mappedCode.indexOf("/")+1);
		} else {
			part1 = mappedCode;
		}
		// insert an "_" between a lowercase and an uppercase letter
		if (part1 != null) {
			// Marks each ASCII lowercase-to-uppercase boundary: myXMLCode becomes my_XMLCode, then
			// MY_XMLCODE after upper-casing.
			String tmp = "";
			String previous = "1";
			String beforePrevious = "1";
			for (char ch : part1.toCharArray()) {
	      String currentChar = "";
	      currentChar += ch; 
	      if (previous.matches("[a-z]") && currentChar.matches("[A-Z]")){
	    	  tmp += "_";
	      }
				tmp += ch;
	      beforePrevious = previous;
	      previous = currentChar;
			}
			part1 = tmp;
			part1 = part1.toUpperCase();
			part1 = mapper(part1);
		}	
		String emptyText = "";
		
		String expr = null;
		NodeInfo exprNode = null;
		// Needs a non-null level; the key combines defType, the converted code and the level's
		// base URI, so equal codes in different documents do not collide.
		String key = defType + ":" + part1 + "/" + level.getBaseURI();
		if (Functions.xpathExpressionCache != null) {
			exprNode = Functions.xpathExpressionCache.get(key);
			// A cached node from an incompatible Saxon configuration is dropped and looked up
			// again.
			if (exprNode != null && ! exprNode.getConfiguration().isCompatible(context.getConfiguration())){
				exprNode = null;
				Functions.xpathExpressionCache.remove(key);
			}
		}
		
		if (exprNode == null){
			//Search first Xpath expression for current level, especially local xpath expression
			exprNode = (NodeInfo) delegateEvaluate("xPathExpression[code/upper-case(text())='" + part1 + "'][1]", level, XPathConstants.NODE);
			isGlobalExpression = false;
			if (exprNode == null){
				// Falls back to xPathExpression entries under any child of the level's
				// grandparent.
				exprNode = (NodeInfo) delegateEvaluate("../../*/xPathExpression[code/upper-case(text())='" + part1 + "'][1]", level, XPathConstants.NODE);		
				isGlobalExpression = true;
			}
			if (exprNode != null && Functions.xpathExpressionCache != null) {
				Functions.xpathExpressionCache.put(key, exprNode);
			}
		}
		
		String provider = null;
		if (exprNode != null) {
			expr = Navigator.getAttributeValue(exprNode, null, "expression");

			// isProvider is read only from element nodes.
			if (exprNode.getNodeKind() == Type.ELEMENT)
				provider = Navigator.getAttributeValue(exprNode, null, "isProvider");
		}
		// A matched node without a non-empty expression attribute counts as no expression.
		if (expr == null || expr.equals(emptyText)){
			return null;
		}
		
		//Retrieve variables
		initVariableMap(exprNode);	

		// A provider expression is wrapped with its own code: expr E for code C with no parameters
		// gives mdj:xpath(E,'C').
		if (provider != null && provider.equals("true")) {
			if (stringParam != null) {
				expr = "mdj:xpath(" + expr + ",'" + part1 + "'" + stringParam + ")";
			} else {
				expr = "mdj:xpath(" + expr + ",'" + part1 + "')";
			}
		}
		
		// Each sub-code nests one more call: E with part2 a/b gives
		// mdj:xpath(mdj:xpath(E,'a'),'b'), with stringParam added after each code.
		if (part2 != null) {
			String parts[] = part2.split("/");
			
			for (String subCode : parts){
				if (stringParam != null) {
					expr = "mdj:xpath(" + expr + ",'" + subCode +"'" + stringParam + ")";
				} else {
					expr = "mdj:xpath(" + expr + ",'"+ subCode + "')";
				}
			}			
		}
		
		//search all parameters
			List<NodeInfo> paramNodes = (List<NodeInfo>) delegateEvaluate("xPathParameter", exprNode, XPathConstants.NODESET);

			// paramsMap is refilled from the call's parameters before any xPathParameter entry is
			// read.
			if (paramNodes.size() > 0) {
				searchParams();
				for (NodeInfo paramNode : paramNodes) {
					String name = Navigator.getAttributeValue(paramNode, null, "name");
					// A parameter without a name is treated as p1.
					name = (name == null ? "p1" : name);

					String substitution = Navigator.getAttributeValue(paramNode, null, "substitution");			
						// Substitution parameters are pasted into the expression text, not bound
						// as variables; the value comes from paramsMap, then defaultValue, then an
						// empty string.
						if (substitution != null && substitution.equals("true") && name != null ) {
							Object val = paramsMap.get(name);
							String value = null;
							if (val != null) {
								if (val instanceof StringValue){
									value = ((StringValue) val).getStringValue();
								}
								else if (val instanceof TextFragmentValue){
									value = ((TextFragmentValue) val).getStringValue();
								}
								else if (val instanceof NodeInfo){
									value = ((NodeInfo) val).getStringValue();
								}
								else {
									value = val.toString();
								}
								
							}
							if (value == null){
								value = Navigator.getAttributeValue(paramNode, null, "defaultValue");
							}
							
							if (value == null){
								value="";
							}
		
							// The name is used as a regex after a literal dollar sign, and
							// quoteReplacement keeps any $ or backslash in the value literal.
							expr = expr.replaceAll("\\$" + name, Matcher.quoteReplacement(value));					
						} else {
							// A missing parameter gets its defaultValue evaluated as a node set on
							// the context; the resolver reads paramsMap only for names of the form
							// p followed by digits.
							String defaultValue = Navigator.getAttributeValue(paramNode, null, "defaultValue");
							if (paramsMap.get(name) == null && defaultValue != null){
									Object defaultValueResult = delegateEvaluate(defaultValue, context, XPathConstants.NODESET);
									paramsMap.put(name, defaultValueResult);
							}						
						}
	
				}
			}	
		
		return expr;
	}
	
	/**
	 * launch the XPath evaluation
	 * @return Object
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws XSLException
	 * @throws URISyntaxException
	 */
	public Object eval() throws XPathExpressionException, TransformerException, XSLException, URISyntaxException{
		// Cached or preset results win over every other path.
		if (result != null){
			return result;
		}
		// A string context item is evaluated as XPath, with no level or motif involved.
		if (expression != null) {
			Object r = evaluate(expression, XPathConstants.NODESET);
			return r;
		} else {
			// Without a motif, the context node's own string value is the expression, and an empty
			// value gives null.
			if (motif == null && context != null) {
				String exp = context.getStringValue();
				if (exp != null && !exp.equals("")) {
					Object r = evaluate(exp, XPathConstants.NODESET);					
					return r;
				} else {
					return null;
				}
			}
		}

		
		// Reached with a motif, or with neither motif nor context.
		List ret = evaluateLevelAndExpression();
		
		// Only parameter-free results are cached, under the same conditions the constructor used
		// to read them.
		if (params2 == null && idCache != null && defType != null 
				&& XpathCache.catchVariableIsEmpty()){
			XpathCache.putValue(xpathContext, idCache, ret);
		}
		return ret;
	}

	/**
	 * evaluate variable value 
	 * @param variableName
	 * @return
	 */
	private Object evaluateVariable(String variableName) {
		// Resolves $name through the evaluator, and so through this instance's resolver, returning
		// null after logging if evaluation fails.
		Object ret = null;
		try {
		ret = evaluate("$"+variableName, XPathConstants.NODESET);
		} catch (XSLException e) {
			logger.error("failed to evaluate variable {}", variableName,e );
		}
		return ret;
	}
	
	/**
	 * evaluate Xsl parameter value for Xpath params ($p1, $p2 ....)
	 */
	protected void searchParams() {
		// Binds parameter i as pi, counting from 1: known Saxon value types are stored as they
		// are, others as their string form, and null or empty-string entries are not stored.
		if (params2 != null) {
			for (int i = 1; i <= params2.length; i++) {
				ValueRepresentation v = params2[i - 1];
				if (v instanceof NodeInfo || v instanceof Closure || v instanceof SingletonNode
						|| v instanceof SequenceExtent || v instanceof StringValue 
							|| v instanceof EmptySequence) {
					paramsMap.put("p" + i, v);
				} else {
					if (stringParams[i - 1] != null) {
						paramsMap.put("p" + i, stringParams[i - 1]);
					}
				}
			}
		}
	}

	/**
	 * initialize the variable map from the variables of the expression node
	 * @param exprNode
	 * @throws XPathExpressionException
	 */
	private void initVariableMap(NodeInfo exprNode) throws XPathExpressionException{
		// Reads the xPathVariable children of the expression node; a new map is created only when
		// there are some, otherwise the previous map remains.
		List<NodeInfo> variables = (List<NodeInfo>) delegateEvaluate("xPathVariable", exprNode, XPathConstants.NODESET);
		if (variables != null && !variables.isEmpty()) {
			variableMap = new HashMap<String, String>();
		}
		String curExpression = null;
		for (NodeInfo variable : variables) {
			String name = Navigator.getAttributeValue(variable, null, "name");
			curExpression = Navigator.getAttributeValue(variable, null, "expression");
			// The entry is stored before evaluateVariable runs, so the resolver can find this
			// expression when resolving $name.
			variableMap.put(name, curExpression);	
			// Variables that XpathCache is set to catch are evaluated right away and their values
			// stored there.
			if (XpathCache.isCatchedVariable(name)){
				XpathCache.putCatchVariable(name, evaluateVariable(name));
				XpathCache.getCatchVariable(name);
			}			
		}
	}

	/**
	 * evaluate Xpath expression
	 * @param expr
	 * @param mode
	 * @return Object
	 * @throws XSLException
	 */
	protected Object evaluate(String expr, QName mode) throws XSLException {
		// Evaluates against the context node with Java conversion of the result, and wraps any
		// XPath failure in an XSLException.
		if (expr == null){
			return null;
		}
		Object retu = null;
		try {
			retu =	delegateEvaluate2(expr, context, mode, true);	
						
		} catch (XPathExpressionException e1) {
			String message = "ERROR evaluation of : " + expr;

			message += "\nCause: " + e1.getCause();
			try {
				// This local reports the level's code attribute and hides the defType field, so
				// the Node Code line shows the level's code.
				String defType = delegateEvaluate("@code", level);
				String id = delegateEvaluate("@id", context);
				message += "\nFile: " + context.getBaseURI();
				message += "\nNode Id: " + id;
				message += "\nNode Code: " + defType;
				message += "\nNode Xpath Code: " + motif;
				message += "\nIs Global Expression: " + isGlobalExpression;
			} catch (XPathExpressionException e) {
				logger.error("unexpected", e);
			}

			XSLException ex = new XSLException(message, e1);

			throw ex;
		}
		return retu;
	}

   	/**
   	 * Built in initEvaluator; this instance's resolver, pushed onto the evaluator's delegating
   	 * resolver around each evaluation.
   	 */
   	XPathVariableResolver varResolver = null;
   	
	/**
	 * Requires the evaluator's resolver to be a DelegatingXPathVariableResolver, otherwise the
	 * cast fails.
	 */
	private void prepareEvaluation() {
		((XPathEvaluatorManager.DelegatingXPathVariableResolver) evaluator.getXPathVariableResolver()).pushDelegate(varResolver);
	}
	private void unprepareEvaluation() {
		((XPathEvaluatorManager.DelegatingXPathVariableResolver) evaluator.getXPathVariableResolver()).popDelegate();
	}
	
   	/**
   	 * Each delegate method pairs push and pop in try/finally, so evaluations nested through the
   	 * resolver restore the outer delegate even when they throw.
   	 */
   	protected String delegateEvaluate(String expr, Object context) throws XPathExpressionException {
   		try {
   			prepareEvaluation();
   			return evaluator.evaluate(expr, context);
   		} finally {
   			unprepareEvaluation();
   		}
   	}
   	   	
   	protected Object delegateEvaluate(String expr, Object context, QName qName) throws XPathExpressionException {
   		try {
   			prepareEvaluation();
   			return evaluator.evaluate(expr, context, qName);
   		} finally {
   			unprepareEvaluation();
   		}
   	}
   	
   	/**
   	 * evaluate uses this variant with Java conversion turned on; the others call the evaluator's
   	 * two- and three-argument forms.
   	 */
   	protected Object delegateEvaluate2(String expr, Object context, QName qName, boolean doJavaConversion) throws XPathExpressionException {
   		try {
   			prepareEvaluation();
   			return evaluator.evaluate2(expr, context, qName, doJavaConversion);
   		} finally {
   			unprepareEvaluation();
   		}
   	}
   	
	/**
	 * Only the first call with a non-null context has any effect; a null context leaves both the
	 * evaluator and the resolver null.
	 */
	protected void initEvaluator() throws XPathException {
		if (evaluator == null && context != null) {
			evaluator= EVALUATOR_MGR.getXPathEvaluator(context,xpathContext.getController());
			// These copies are captured by the anonymous resolver below.
			final NodeInfo cont = context;
			final String motifCopy = motif;
			final XPathContext contextCopy = xpathContext;
			
			
			
			varResolver = new XPathVariableResolver() {
				// Per-instance cache keyed by the QName's string form, which equals the local name
				// for variables without a namespace.
				private HashMap<String, Object> resolvedVariables = new HashMap<String, Object>();
				
				public Object resolveVariable(QName variableName) {
					// search in cache
					Object ret = resolvedVariables.get(variableName.toString());
					// A stored null counts as a miss, so unresolved names are looked up again each
					// time.
					if (ret != null) {
						return ret;
					}
					// Sources are tried in order: variableMap, then the pN parameters, then a
					// metadata link path, then a reference from the context node; finally stores
					// whatever ret holds, including null.
					try {
						// search in default var map
						if (variableMap != null
								&& variableMap.containsKey(variableName.toString())) {
							try {
								// An XSLException here is ignored and the search moves on to the
								// next source.
								ret =  evaluate(
										variableMap.get(variableName.toString()), XPathConstants.NODESET);

								return ret;
							} catch (XSLException e) {
							}
						}
						// search if variable is a parameter
						if (variableName.toString().matches("p[1-9][0-9]*")) {
							// Matches p1, p12 and so on but never p0, because the first digit must
							// be 1 to 9.
							int index = new Integer(variableName.toString().substring(1));
							ret = paramsMap.get("p"+index);
							if (ret != null)
								return ret;
						}
						// if variable is a metalink reference		
						String mdPath = Variables.getMetaDataLinkPath(variableName.getLocalPart());		
						// getMetaDataLinkPath takes the local name; a found path is resolved from
						// the captured context node.
						if (mdPath != null && (mdPath instanceof String)) {
							try {
								ret = Functions.getRef(xpathContext, cont, mdPath);
								return ret;
							} catch (XPathExpressionException | TransformerException | URISyntaxException e) {
							}
						}		
						// search variable in node context							
						try {
							// When motif is null the references are returned as they are.
							List list = Functions.getMdRef(contextCopy, cont,
									variableName.getLocalPart());
							if (motif == null) {
								ret = list;
								return list;
							}
							// A single referenced node is evaluated again with the same motif and
							// parameters through a new Xpath call.
							if (list != null && list.size() == 1 && list.get(0) instanceof NodeInfo) {
								ret = Xpath.callParams(contextCopy, (NodeInfo) list.get(0), motifCopy,
										params2);
								return ret;
							}

						} catch (XPathExpressionException | TransformerException | URISyntaxException | XSLException e) {
						}
						
					} finally {
						// put in cache
						resolvedVariables.put(variableName.toString(), ret);
					}	
					return null;
					
				}
			};
		}
	}

	/**
   * Evaluate xpath with multiple parameters
   *
	 * @return list of results
	 */

	private static List callParams(XPathContext xpathContext, ValueRepresentation context, String motif,
			ValueRepresentation... params) throws XPathExpressionException, TransformerException, XSLException, URISyntaxException {
		// Each item of a non-empty sequence is evaluated on its own, and the result lists are
		// joined in item order, skipping null results.
		if (context instanceof SequenceIterable && !(context instanceof EmptySequence)) {
			SequenceIterator it = ((SequenceIterable) context).iterate(xpathContext);
			Object obj = it.next();
			List retour = new ArrayList();
			while (obj != null) {
				Xpath cp = new Xpath(xpathContext,(ValueRepresentation)obj, motif, params);
				List tmp = (List) cp.eval();
				if (tmp != null){
					retour.addAll(tmp);
				}
				
				obj = it.next();
			}
			return retour;
		}
		
		
		
		// A single node or an empty sequence goes to one Xpath instance.
		Xpath cp = new Xpath(xpathContext,context, motif, params);
		return (List) cp.eval();
	}

	/**
	 * Default Xpath evaluation
	 * 
	 * @param xpathContext
	 * @param context
	 * @param code
	 * @return
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws XSLException
	 * @throws URISyntaxException
	 */
	public static List call( XPathContext xpathContext,ValueRepresentation context, String code) throws XPathExpressionException,TransformerException, XSLException, URISyntaxException {		
		// Passes a null array so the constructor sees no parameters, which keeps the result
		// eligible for XpathCache.
		return callParams(xpathContext,context, code, (ValueRepresentation[]) null); 
	}

	/**
	 * Xpath evaluation with parameters
	 * 
	 * @param xpathContext
	 * @param context
	 * @param code
	 * @param param1 
	 * @throws XPathExpressionException
	 * @throws TransformerException
	 * @throws XSLException
	 * @throws URISyntaxException
	 */
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		// The overloads with parameters pass them as an array, which turns off result caching and
		// fills p1 to pN.
		return callParams(xpathContext,context, code, param1);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5,	ValueRepresentation param6) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5,param6);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5,	ValueRepresentation param6,
			ValueRepresentation param7) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5,param6,param7);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5,	ValueRepresentation param6,
			ValueRepresentation param7,	ValueRepresentation param8) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5,param6,param7,param8);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5,	ValueRepresentation param6,
			ValueRepresentation param7,	ValueRepresentation param8,	ValueRepresentation param9) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5,param6,param7,param8,param9);
	}
	public static List call(XPathContext xpathContext,ValueRepresentation context, String code,
			ValueRepresentation param1,	ValueRepresentation param2,	ValueRepresentation param3,
			ValueRepresentation param4,	ValueRepresentation param5,	ValueRepresentation param6,
			ValueRepresentation param7,	ValueRepresentation param8,	ValueRepresentation param9,
			ValueRepresentation param10) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return callParams(xpathContext,context, code, param1,param2,param3,param4,param5,param6,param7,param8,param9,param10);
	}
	

}
