/*
 * Holds the localized texts for the mapping builders, loaded from the messages properties bundle
 * when the class initializes.
 */
package com.drarara.xdi.designer.generation.mapping;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.mapping.messages"; //$NON-NLS-1$

	public static String MapBuilder_1;
	public static String MetadataAndProcessBuilder_0;
	public static String MetadataAndProcessBuilder_2;

	static {
		// Fills each public static field from the bundle key with the same name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
