package com.zenriza.engine.core.objects.data.baseobjects;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String helpers for the logs and the session filters.
 */
public final class StringOperations {

	private static final String REGEX_SPECIALS = "\\.[]{}()+-^$|";

	private StringOperations() {
	}

	/** Pads the string on the right with the pad string up to the length given. */
	public static String pad(String s, int length, String pad) {
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length && !pad.isEmpty())
			sb.append(pad);
		return text.length() < length && sb.length() > length ? sb.substring(0, length) : sb.toString();
	}

	/**
	 * Turns a filter with wild chars into a regular expression: <code>*</code>
	 * matches any text and <code>?</code> any character, each as a group; the
	 * other characters match themselves.
	 */
	public static String replaceWildCharsWithGroups(String filter) {
		StringBuilder sb = new StringBuilder();
		for (char c : filter.toCharArray()) {
			if (c == '*')
				sb.append("(.*)");
			else if (c == '?')
				sb.append("(.)");
			else if (REGEX_SPECIALS.indexOf(c) >= 0)
				sb.append('\\').append(c);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** @return whether the whole text matches the regular expression */
	public static boolean matchPattern(String regex, String text) throws EngineExceptionI {
		try {
			return Pattern.matches(regex, text);
		} catch (PatternSyntaxException e) {
			throw new EngineExceptionI(e);
		}
	}
}
