/*
 * Builds a new standalone Saxon Configuration whose Java extension binder turns tech:name(...) and
 * ref:name(...) into calls of the Xpath.call overload with the matching arity, the same rewriting
 * TransformerFactoryImpl installs before it compiles stylesheets. Other prefixes go to the binder
 * the configuration had before. Unlike that factory, it resets no caches and sets no message
 * emitter.
 */
package com.drarara.xdi.designer.generation.xsl;

import com.drarara.xdi.designer.generation.xsl.global.XPathEvaluatorI;
import com.drarara.xdi.designer.generation.xsl.global.XPathExpressionImplI;
import com.drarara.xdi.designer.generation.xsl.global.Xpath;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.JavaExtensionFunctionFactory;
import net.sf.saxon.functions.JavaExtensionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XPathEvaluatorFactory {
	private Logger logger = LogManager.getLogger(XPathEvaluatorFactory.class);

	/**
	 * Creates a new configuration in which the tech: and ref: functions are
	 * bound to Xpath.call.
	 */
	public Configuration createConfiguration() {

		final Configuration config = new Configuration();

		// Maps a parameter count to an Xpath call overload; an overload with the same count as an
		// earlier one replaces it.
		final Map<Integer, Method> map = new HashMap<Integer, Method>();
		final Class theClass = Xpath.class;
		try {
			for (final Method m : theClass.getMethods()) {
				if (m.getName().equals("call")) {
					map.put(Integer.valueOf(m.getParameterTypes().length), m);
				}
			}
		} catch (final SecurityException e1) {
			logger.error("Unexpected", e1);
		}

		final JavaExtensionLibrary jel = (JavaExtensionLibrary) config.getExtensionBinder("java");
		final JavaExtensionLibrary jel2 = new JavaExtensionLibrary(config) {

			// The evaluator is created on the first tech: or ref: bind and then reused for the
			// life of this configuration.
			XPathEvaluatorI customXPathEvaluator = null;

			private XPathEvaluatorI getXPathEvaluator() {

				if (customXPathEvaluator == null) {
					customXPathEvaluator = new XPathEvaluatorI(config);
					customXPathEvaluator.initNamespaces();
				}
				return customXPathEvaluator;
			}

			@Override
			public Expression bind(final StructuredQName functionName, final Expression[] staticArgs, final StaticContext env) throws XPathException {

				final String prefix = functionName.getPrefix();
				if (prefix == null || (!prefix.equals("tech") && !prefix.equals("ref"))) {
					return jel.bind(functionName, staticArgs, env);
				}

				final String local = functionName.getLocalName();

				final XPathEvaluatorI e = getXPathEvaluator();

				try {

					String str = "";
					// ref:name becomes the code name_REF, while tech:name keeps the local name.
					String code = local;

					if (prefix.equals("ref")) {
						code += "_REF";

					}

					XPathExpressionImplI exp = e.compile2(".", true);
					Expression context = exp.getInternalExpression();

					exp = e.compile2("'" + code + "'", true);

					Expression codeExpr = exp.getInternalExpression();

					if (staticArgs.length > 0) {
						exp = e.compile2("'" + code + "'", true);

					}

					// This builds [context item, code literal, arguments...]. For example,
					// ref:link('x') gives [., 'link_REF', 'x'] and selects the four-parameter
					// call, whose leading XPathContext Saxon fills in.
					final Expression[] staticArgs2 = new Expression[staticArgs.length + 2];

					for (int i = 0; i < staticArgs2.length; i++) {
						if (i == 0) {
							staticArgs2[i] = context;
						} else if (i == 1) {
							staticArgs2[i] = codeExpr;
						} else {
							staticArgs2[i] = staticArgs[i - 2];
						}
					}

					final Method method = map.get(Integer.valueOf(staticArgs.length + 3));

					final JavaExtensionFunctionFactory factory = (JavaExtensionFunctionFactory) config.getExtensionFunctionFactory("java");
					return factory.makeExtensionFunctionCall(functionName, theClass, method, staticArgs2);

				} catch (final XPathExpressionException e1) {
					logger.error("Failed to bind {}", local, e1);
				}

				// On a compile error the failure is logged and the function is bound as a plain
				// Java extension call instead.
				return super.bind(functionName, staticArgs, env);

			}

		};

		// Replaces the binder for the java namespace; the previous binder stays reachable as jel
		// so calls can still be delegated to it.
		config.setExtensionBinder("java", jel2);

		return config;

	}

}
