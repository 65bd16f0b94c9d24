/*
 * Scans a string for ${...} references and replaces each one in order. It stops with an exception
 * at the first reference that cannot be resolved.
 */
package com.zenriza.engine.shared.configuration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the variables of the configuration files: <code>${env:NAME}</code>
 * is the environment variable NAME, <code>${NAME}</code> the system property
 * NAME or else the environment variable NAME.
 */
public class VariableHandler {

	public static class VariableResolutionException extends Exception {
		private static final long serialVersionUID = 1L;

		public VariableResolutionException(String message) {
			super(message);
		}
	}

	/**
	 * Group 1 is the optional env: prefix. Group 2 is the name up to the first closing brace, so
	 * ${a}b} reads the name a and leaves b} as plain text.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(env:)?([^}]+)\\}");

	private VariableHandler() {
	}

	public static String updateString(String value) throws VariableResolutionException {
		Matcher m = VARIABLE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(2);
			// Without the prefix, the system property wins and the environment variable is only
			// its default. For example, ${HOME} gives the property HOME if it is set, else the
			// environment variable HOME.
			String resolved = m.group(1) != null ? System.getenv(name) : System.getProperty(name, System.getenv(name));
			if (resolved == null)
				throw new VariableResolutionException("The variable " + m.group() + " cannot be resolved: no such "
						+ (m.group(1) != null ? "environment variable" : "system property or environment variable"));
			// quoteReplacement keeps any $ or \ in the resolved value literal, so they are not
			// read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
