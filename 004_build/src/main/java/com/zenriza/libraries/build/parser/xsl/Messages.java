/*
 * Loads the messages resource bundle through Eclipse NLS, filling each public static String field
 * from the key with its name, for XslParser's error texts.
 */
package com.zenriza.libraries.build.parser.xsl;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.libraries.build.parser.xsl.messages"; //$NON-NLS-1$

	public static String XslParser_0;

	public static String XslParser_1;

	public static String XslParser_2;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
