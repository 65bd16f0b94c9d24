package com.zenriza.runtime.utils;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Percent-encodes (UTF-8) every character but the unreserved ones of RFC 3986
	 * and <code>/</code>, so that the string can be read as a URI path.
	 */
	public static String percentEncodeExceptSlash(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~/".indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
