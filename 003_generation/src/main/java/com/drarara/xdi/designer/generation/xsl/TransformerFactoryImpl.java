package com.drarara.xdi.designer.generation.xsl;

import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.global.Functions;
import com.drarara.xdi.designer.generation.xsl.global.Variables;
import com.drarara.xdi.designer.generation.xsl.global.XPathEvaluatorI;
import com.drarara.xdi.designer.generation.xsl.global.XPathExpressionImplI;
import com.drarara.xdi.designer.generation.xsl.global.Xpath;
import com.drarara.xdi.designer.generation.xsl.global.XpathCache;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.StandardOutputResolver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.JavaExtensionFunctionFactory;
import net.sf.saxon.functions.JavaExtensionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TransformerFactory which sets XPathEvaluator and Messages.
 * 
 * This is the configuration entry point of XPathEvaluator, functions and
 * messages
 */
public class TransformerFactoryImpl extends net.sf.saxon.TransformerFactoryImpl {
	private final Logger logger = LogManager.getLogger(TransformerFactoryImpl.class);

	/**
	 * The constructor installs an output URI resolver which formats the
	 * requested URIs and sets the recovery policy.
	 */
	public TransformerFactoryImpl() {

		this.getConfiguration().setOutputURIResolver(new StandardOutputResolver() {

			@Override
			public Result resolve(String href, final String base) throws XPathException {

				// Normalise the output URI before resolving it

				href = OneProcCompilation.formatURI(href);

				return super.resolve(href, base);
			}

		});

		this.getConfiguration().setRecoveryPolicy(0);

	}

	/**
	 * Resets the static caches used in Functions and Variables, then binds the
	 * tech: and ref: functions before compiling the stylesheet.
	 */
	@Override
	public Templates newTemplates(final Source sourceStyle) throws TransformerConfigurationException {
		XpathCache.resetCache();
		Variables.resetMap();
		Variables.resetMetaDataLinkSet();
		Variables.resetVariableSet();
		Functions.resetMapLevel();
		Functions.resetXpathCache();

		this.getConfiguration().setMessageEmitterClass(CustomMessageEmitter.class.getName());

		final Configuration conf = this.getConfiguration();

		conf.getDynamicLoader().setClassLoader(TransformerFactoryImpl.class.getClassLoader());

		final Map<Integer, Method> map = new HashMap<Integer, Method>();
		final Class<?> theClass = Xpath.class;
		try {
			for (final Method m : theClass.getMethods()) {
				if (m.getName().equals("call")) {
					map.put(Integer.valueOf(m.getParameterTypes().length), m);
				}
			}
		} catch (final SecurityException ex) {
			logger.error("Unexpected error", ex);
		}

		final JavaExtensionLibrary jel = (JavaExtensionLibrary) conf.getExtensionBinder("java");
		final JavaExtensionLibrary jel2 = new JavaExtensionLibrary(getConfiguration()) {

			transient XPathEvaluatorI customXPathEvaluator = null;

			private XPathEvaluatorI getXPathEvaluator() {

				if (customXPathEvaluator == null) {
					customXPathEvaluator = new XPathEvaluatorI(TransformerFactoryImpl.this.getConfiguration());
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

					String code = local;

					// tech: refers to a tech var, ref, refers to a metadata
					// link

					if (prefix.equals("ref")) {
						code += "_REF";

					}
					XPathExpressionImplI exp = e.compile2(".", true);
					Expression context = exp.getInternalExpression();

					exp = e.compile2("'" + code + "'", true);

					Expression codeExpr = exp.getInternalExpression();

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

					final JavaExtensionFunctionFactory factory = (JavaExtensionFunctionFactory) TransformerFactoryImpl.this.getConfiguration().getExtensionFunctionFactory("java");
					return factory.makeExtensionFunctionCall(functionName, theClass, method, staticArgs2);

				} catch (final XPathExpressionException e1) {
					logger.error("unexpected error during xPath binding on function {}", functionName, e1);
				}

				return super.bind(functionName, staticArgs, env);

			}

		};

		conf.setExtensionBinder("java", jel2);

		try {
			return super.newTemplates(sourceStyle);
		} catch (final Exception t) {
			throw new TransformerConfigurationException(String.format(Messages.TransformerFactoryImpl_0, sourceStyle.getSystemId()), t);
		}
	}


	/**
	 * The compilers set the JAXP 1.5 access attributes (XMLConstants.ACCESS_EXTERNAL_DTD / _STYLESHEET), which
	 * Saxon-B 9.1 does not know: they are kept here, the URI resolver that each compiler sets decides what is read.
	 */
	@Override
	public void setAttribute(final String name, final Object value) {
		if (XMLConstants.ACCESS_EXTERNAL_DTD.equals(name) || XMLConstants.ACCESS_EXTERNAL_STYLESHEET.equals(name)) {
			accessAttributes.put(name, value);
			return;
		}
		super.setAttribute(name, value);
	}

	@Override
	public Object getAttribute(final String name) {
		if (accessAttributes.containsKey(name)) {
			return accessAttributes.get(name);
		}
		return super.getAttribute(name);
	}

	private final java.util.Map<String, Object> accessAttributes = new java.util.HashMap<String, Object>();

}
