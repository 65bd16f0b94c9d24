/*
 * Replaces the placeholders %ext{resolver:key}ext% in a string with values from environment
 * variables or from named properties files. init reads the resolver list from the engine
 * configuration file and loads each file into the resolvers map; replace then looks up each
 * placeholder in that map. Both are synchronized on the shared instance, so a reload never
 * interleaves with a lookup. needResolution is static and needs no loaded state.
 */
package com.zenriza.engine.core.externalvalueresolver;

import com.zenriza.engine.shared.configuration.ConfigurationReader;
import com.zenriza.engine.shared.configuration.DefaultPluginConfigurationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Resolves the external values <code>%ext{resolver:key}ext%</code> of parameters and
 * passwords. The resolver <code>env</code> gives the environment variables; the
 * engine configuration names the others, each a properties file:
 * <code>&lt;externalValueResolvers&gt;&lt;resolver name="" file=""/&gt;&lt;/externalValueResolvers&gt;</code>
 * (a relative file is taken from the folder of the configuration).
 */
public class ExternalValueResolverManager {

	/**
	 * Group 1 is the resolver name, which contains no colon or closing brace, and group 2 is the
	 * key, matched lazily. So "%ext{env:A}ext%-%ext{p:B}ext%" yields (env, A) and then (p, B).
	 */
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

	@XmlAccessorType(XmlAccessType.NONE)
	static class Resolvers {
		@XmlElement(name = "resolver")
		List<DefaultPluginConfigurationImpl> resolvers = new ArrayList<>();
	}

	/** Loads the resolvers named in the engine configuration file. */
	public synchronized void init(String configurationFile) throws Exception {
		// Clearing first drops resolvers that were removed from the configuration. If a later file
		// fails to load, only the resolvers read before it stay loaded.
		resolvers.clear();
		File conf = new File(configurationFile);
		Resolvers config;
		try (InputStream is = new FileInputStream(conf)) {
			config = ConfigurationReader.parse(is, "externalValueResolvers", Resolvers.class);
		}
		// When the parse gives null, no file resolver is loaded and only env can resolve.
		if (config == null)
			return;
		for (DefaultPluginConfigurationImpl resolver : config.resolvers) {
			File file = new File(resolver.getProperty("file"));
			// A relative path such as props/a.properties is read from the folder of the
			// configuration file, not from the working directory.
			if (!file.isAbsolute())
				file = new File(conf.getAbsoluteFile().getParentFile(), resolver.getProperty("file"));
			Properties p = new Properties();
			try (InputStream is = new FileInputStream(file)) {
				p.load(is);
			}
			// A later resolver with the same name replaces an earlier one.
			resolvers.put(resolver.getProperty("name"), p);
		}
	}

	public synchronized Replacement replace(String value) throws IExternalValueResolverPlugin.ExternalValueResolverException {
		Matcher m = EXTERNAL_VALUE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String resolver = m.group(1), key = m.group(2);
			String resolved;
			// env is checked first, so a file resolver named env is never consulted.
			if (resolver.equals("env")) {
				resolved = System.getenv(key);
			} else if (resolvers.containsKey(resolver)) {
				resolved = resolvers.get(resolver).getProperty(key);
			} else {
				throw new IExternalValueResolverPlugin.ExternalValueResolverException("Unknown external value resolver: " + resolver);
			}
			// A missing key throws rather than leaving the placeholder or putting in an empty
			// string.
			if (resolved == null)
				throw new IExternalValueResolverPlugin.ExternalValueResolverException("The resolver " + resolver + " has no value for " + key);
			// quoteReplacement keeps a $ or \ in the resolved value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
		}
		m.appendTail(sb);
		return new Replacement(value, sb.toString());
	}
}
