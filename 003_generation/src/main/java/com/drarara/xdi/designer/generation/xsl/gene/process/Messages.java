/*
 * Holds the localized GenerationEventHandler_0 message, which Eclipse NLS loads from the process
 * package bundle entry with the same name.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.gene.process.messages"; //$NON-NLS-1$

	public static String GenerationEventHandler_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
