/*
 * Holds localized message strings for this package; when the class loads, NLS gives each public
 * static field the text of the bundle key matching its name.
 */
package com.drarara.xdi.designer.generation.xsl.gene;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.gene.messages"; //$NON-NLS-1$

	public static String GenerationEvaluator_0;
	public static String GenerationEvaluator_1;
	public static String GenerationEvaluator_2;
	public static String Pop_0;
	public static String Pop_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
