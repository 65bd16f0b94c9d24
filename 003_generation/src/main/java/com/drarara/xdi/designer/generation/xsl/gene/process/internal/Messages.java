/*
 * Holds localized message texts, filled from the messages resource bundle by NLS when the class
 * loads; EventHandler appends EventHandler_0 to EventHandler_2 to its error messages.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.gene.process.internal.messages"; //$NON-NLS-1$

	/**
	 * Each public static String field is set to the bundle entry whose key matches the field name.
	 */
	public static String EventHandler_0;

	public static String EventHandler_1;

	public static String EventHandler_2;

	public static String OneProcCompilation_0;

	public static String OneProceParser_0;

	public static String OneProceParser_1;

	public static String OneProceParser_2;

	public static String XSLProcGenerator_0;

	public static String XSLProcGenerator_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Messages() {
	}
}
