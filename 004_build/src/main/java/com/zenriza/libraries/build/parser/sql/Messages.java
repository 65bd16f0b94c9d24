/*
 * Holds message strings that Eclipse NLS loads at class initialization from the messages bundle
 * into the same-named static fields.
 */
package com.zenriza.libraries.build.parser.sql;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.libraries.build.parser.sql.messages"; //$NON-NLS-1$
	
	public static String OuterJoinVisitorModificator_0;
	public static String OuterModificator_0;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
