/*
 * Keeps static caches shared by every caller: value lists keyed by an id, single XPath result
 * nodes keyed by query text, and a map of named catch variables. A cached list or node is returned
 * only when its stored Saxon configuration is compatible with the caller's. An incompatible entry
 * is removed during lookup and reported as a miss, so the caller recomputes. The xpathCache
 * methods evaluate the query on a miss and store the result. State lasts until one of the reset
 * methods clears or replaces it.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.xpath.XPathEvaluator;

public class XpathCache {


	private XPathContext context;

	private List value;

	public XpathCache(XPathContext context, List value) {
		super();
		this.context = context;
		this.value = value;
	}

	/**
	 * TreeMap uses natural String ordering, so a null id throws NullPointerException on get or
	 * put.
	 */
	private static TreeMap<String, XpathCache> cache = new TreeMap<String, XpathCache>();

	public static void resetCache() {
		if (cache != null)
			cache.clear();
		cache = null;
		cache = new TreeMap<String, XpathCache>();
	}

	public static List getValue(XPathContext context, String id) {
		if (cache != null) {
			XpathCache xc = cache.get(id);
			if (xc != null) {
				// A hit under an incompatible configuration is dropped, so the next putValue for
				// this id stores a fresh entry.
				if (xc.context.getConfiguration().isCompatible(
						context.getConfiguration()))
					return xc.value;
				else {
					cache.remove(id);
					return null;
				}
			}
		}
		return null;
	}

	public static void putValue(XPathContext context, String id, List value) {
		if (cache != null)
			cache.put(id, new XpathCache(context, value));
	}

	private static TreeMap<String, NodeInfo> queryCache = new TreeMap<String, NodeInfo>();

	public static NodeInfo xpathCache(XPathContext c, NodeInfo context,
			String query) throws XPathExpressionException {

		// A null result is stored but reads back as a miss, so a query that selects no node is
		// evaluated again on every call.
		NodeInfo retour = getNode(c, query);
		if (retour == null) {
			XPathEvaluator xpe = new XPathEvaluator(c.getConfiguration());
			retour = (NodeInfo) xpe.evaluate(query, context, XPathConstants.NODE);
			putNode(c, query, retour);
		}
		return retour;
	}

	public static NodeInfo xpathCache(XPathContext c, String query)
			throws XPathExpressionException {
		NodeInfo retour = getNode(c, query);
		if (retour == null) {
			XPathEvaluator xpe = new XPathEvaluator(c.getConfiguration());
			// Evaluates against the dynamic context item instead of an explicit node. Both
			// overloads share queryCache keyed only by query text, so a query returns whatever
			// node the first overload to run stored.
			retour = (NodeInfo) xpe.evaluate(query, c.getContextItem(),
					XPathConstants.NODE);
			queryCache.put(query, retour);
		}
		return retour;
	}

	public static NodeInfo putNode(XPathContext c, String name,
			NodeInfo nodeInfo) throws XPathExpressionException {
		queryCache.put(name, nodeInfo);
		return nodeInfo;
	}

	public static NodeInfo getNode(XPathContext c, String name)
			throws XPathExpressionException {
		NodeInfo retour = queryCache.get(name);
		if (retour != null) {
			if (retour.getConfiguration().isCompatible(c.getConfiguration())) {
				return retour;
			} else
				queryCache.remove(name);
		}
		return null;
	}

	public static Map catchVariableMap = new HashMap();
	
	
	public static void resetXpathCache(){
		queryCache = new TreeMap<String, NodeInfo>();
	}
	

	public static void addCatchVariable(String name){
		// Registers the name with a null value: isCatchedVariable then reports true while
		// getCatchVariable returns an empty list.
		catchVariableMap.put(name, null);
	}
	
	public static void removeCatchVariable(String name){
		catchVariableMap.remove(name);
	}
	
	public static boolean isCatchedVariable(String name){
		return catchVariableMap.containsKey(name);
	}
	
	@SuppressWarnings("unchecked")
	public static List getCatchVariable(String name){
		Object result = catchVariableMap.get(name);
		return(List)(result == null ? Collections.EMPTY_LIST : result);
	}
	
	public static void putCatchVariable(String name, Object value){
		catchVariableMap.put(name, value);
	}
	
	public static void resetCatchVariable(){
		catchVariableMap.clear();
	}

	public static boolean catchVariableIsEmpty(){
		if (catchVariableMap.size() == 0) return true;
		else return false;
	}
}
