/*
 * Holds localized message strings that NLS loads from the messages bundle in this package when the
 * class initializes.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.messages"; //$NON-NLS-1$
	/**
	 * Each field receives the bundle value whose key matches the field name.
	 */
	public static String MdConfigurationCompilation_0;
	public static String MdConfigurationCompilation_1;
	public static String MdConfigurationCompilation_2;
	public static String MdConfigurationCompilation_3;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
