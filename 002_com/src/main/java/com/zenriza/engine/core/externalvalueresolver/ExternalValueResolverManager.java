package com.zenriza.engine.core.externalvalueresolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves the external values <code>%ext{resolver:key}ext%</code> of parameters and
 * passwords. The resolver <code>env</code> gives the environment variables; the
 * engine configuration names the others, each a properties file:
 * <code>&lt;externalValueResolvers&gt;&lt;resolver name="" file=""/&gt;&lt;/externalValueResolvers&gt;</code>
 * (a relative file is taken from the folder of the configuration).
 */
public class ExternalValueResolverManager {

	private static final Pattern EXTERNAL_VALUE = Pattern.compile("%ext\\{([^:}]+):(.+?)\\}ext%");
	private static final ExternalValueResolverManager INSTANCE = new ExternalValueResolverManager();

	/** A value and its resolved form. */
	public record Replacement(String value, String resolved) {
	}

	private final Map<String, Properties> resolvers = new HashMap<>();

	public static ExternalValueResolverManager instance() {
		return INSTANCE;
	}

	public static boolean needResolution(String... values) {
		for (String v : values) {
			if (v != null && EXTERNAL_VALUE.matcher(v).find())
				return true;
		}
		return false;
	}

	/** Loads the resolvers named in the engine configuration file. */
	public synchronized void init(String configurationFile) throws Exception {
		resolvers.clear();
		File conf = new File(configurationFile);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		NodeList nl = factory.newDocumentBuilder().parse(conf).getElementsByTagName("resolver");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			File file = new File(e.getAttribute("file"));
			if (!file.isAbsolute())
				file = new File(conf.getAbsoluteFile().getParentFile(), e.getAttribute("file"));
			Properties p = new Properties();
			try (InputStream is = new FileInputStream(file)) {
				p.load(is);
			}
			resolvers.put(e.getAttribute("name"), p);
		}
	}

	public synchronized Replacement replace(String value) throws IExternalValueResolverPlugin.ExternalValueResolverException {
		Matcher m = EXTERNAL_VALUE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String resolver = m.group(1), key = m.group(2);
			String resolved;
			if (resolver.equals("env")) {
				resolved = System.getenv(key);
			} else if (resolvers.containsKey(resolver)) {
				resolved = resolvers.get(resolver).getProperty(key);
			} else {
				throw new IExternalValueResolverPlugin.ExternalValueResolverException("Unknown external value resolver: " + resolver);
			}
			if (resolved == null)
				throw new IExternalValueResolverPlugin.ExternalValueResolverException("The resolver " + resolver + " has no value for " + key);
			m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
		}
		m.appendTail(sb);
		return new Replacement(value, sb.toString());
	}
}
