package com.drarara.xdi.designer.generation.xsl.global;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This class provides cached access to an {@link XPathEvaluatorI} instance that
 * will be used to evaluate XPath expressions.
 */
public class XPathEvaluatorManager {

	/**
	 * Variable resolver that delegates resolution to the resolver on top of its
	 * stack.
	 */
	 public class DelegatingXPathVariableResolver implements
			XPathVariableResolver {

		/** The delegates. */
		private Stack<XPathVariableResolver> delegates = new Stack<XPathVariableResolver>();

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.xml.xpath.XPathVariableResolver#resolveVariable(javax.xml.namespace
		 * .QName)
		 */
		public Object resolveVariable(QName variableName) {
			// Throws EmptyStackException unless a delegate has been pushed, so a push must precede
			// any evaluation that references a variable.
			return delegates.peek().resolveVariable(variableName);
		}

		/**
		 * Push a variable resolver that will be used to resolve variable names
		 * in XPath expressions.
		 * 
		 * @param resolver
		 *            The XPath variable resolver to use.
		 */
		public void pushDelegate(XPathVariableResolver resolver) {
			delegates.push(resolver);
		}

		/**
		 * Pops the previous variable resolver to restore the previous state.
		 */
		public void popDelegate() {
			// Must be paired with pushDelegate; popping an empty stack throws.
			delegates.pop();
		}

	}

	/** Cache map of the evaluators keyed by Saxon configuration. */
	private HashMap<Configuration, XPathEvaluatorI> evaluatorMap = new HashMap<Configuration, XPathEvaluatorI>();

	/**
	 * Get an {@link XPathEvaluatorI} instance for the given XSLT controller. This
	 * method also registers a function resolver and the
	 * {@link DelegatingXPathVariableResolver} on a newly created evaluator.
	 * 
	 * @param node
	 *            The node from which to obtain the configuration used for caching.
	 * @param cc
	 *            The current controller.
	 * @return The corresponding evaluator.
	 * @throws XPathException
	 *             If a problem occurs
	 */
	public XPathEvaluatorI getXPathEvaluator(NodeInfo node, final Controller cc)
			throws XPathException {
		// One evaluator per configuration, whatever the controller. The node must be non-null and
		// is also the source the new evaluator is built from.
		XPathEvaluatorI res = evaluatorMap.get(node.getConfiguration());
		if (res == null) {
			// not exists, create it
			res = new XPathEvaluatorI(node);
			res.initControler(cc);
			res.initNamespaces();
			// register function resolver
			XPathFunctionResolver fr = null;
			res.setXPathFunctionResolver(new XPathFunctionResolver() {
				public XPathFunction resolveFunction(QName qname, int i) {
					XPathFunction _f = (fr != null) ? fr.resolveFunction(qname, i) : null;
					if (_f != null) {
						return _f;
					} else if ((qname.getNamespaceURI() != null)
							&& (qname.getNamespaceURI().equals("tech"))) {
						_f = new XPathFunction() {
							public Object evaluate(List objects)
									throws XPathFunctionException {
								return null;
							}
						};
						return null;
					} else {
						return null;
					}
				}
			});

			// Register variable resolver
			res.setXPathVariableResolver(new DelegatingXPathVariableResolver());

			// cache evaluator
			evaluatorMap.put(node.getConfiguration(), res);
		}

		// Compared by reference. A different controller rebinds the evaluator, but expressions
		// already compiled stay bound to the earlier one.
		if (res.controller != cc) {
			res.initControler(cc);
		}
		return res;
	}

	/**
	 * Clear evaluators cache.
	 */
	public void clear() {
		evaluatorMap.clear();
	}

}
