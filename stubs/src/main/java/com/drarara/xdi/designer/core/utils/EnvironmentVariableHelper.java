package com.drarara.xdi.designer.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the designer's EnvironmentVariableHelper (com.drarara.xdi.designer.core.utils): replaces the
 * %{env:NAME}% of model values by the value of the environment variable NAME (else of the system property NAME).
 */
public final class EnvironmentVariableHelper {

	/** Where the value comes from. */
	public enum Mode {
		/** An md attribute: a variable that is not defined is an error. */
		MdModel,
		/** A process value: a variable that is not defined is kept, for the runtime to resolve. */
		ProcModel
	}

	private static final Pattern VARIABLE = Pattern.compile("%\\{env:([^}]*)\\}%");

	private EnvironmentVariableHelper() {
	}

	public static String resolveEnvironmentVariables(String value, Mode mode) throws Exception {
		Matcher m = VARIABLE.matcher(value);
		StringBuilder buf = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			String v = System.getenv(name);
			if (v == null) {
				v = System.getProperty(name);
			}
			if (v == null) {
				if (mode == Mode.MdModel) {
					throw new Exception("The environment variable " + name + " is not defined");
				}
				v = m.group();
			}
			m.appendReplacement(buf, Matcher.quoteReplacement(v));
		}
		m.appendTail(buf);
		return buf.toString();
	}
}
