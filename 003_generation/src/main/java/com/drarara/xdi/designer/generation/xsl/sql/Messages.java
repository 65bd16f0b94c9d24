/*
 * Holds the localized message strings for the SQL extension elements; NLS fills each public static
 * field from the named properties bundle when the class loads.
 */
package com.drarara.xdi.designer.generation.xsl.sql;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.sql.messages"; //$NON-NLS-1$

	public static String SQLQuery_0;
	public static String SQLResultSet_0;
	public static String SQLResultSet_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
