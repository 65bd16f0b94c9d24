/*
 * Exposes localized message strings for the checksum package. The static block has Eclipse NLS
 * fill each public static String field from the entry of the same name in the messages bundle. The
 * private constructor prevents instances from being created.
 */
package com.drarara.xdi.designer.generation.xsl.gene.checksum;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.gene.checksum.messages"; //$NON-NLS-1$

	public static String DeliveryNormalizer_0;
	public static String DeliveryNormalizer_1;
	public static String DeliveryNormalizer_2;
	public static String DeliveryNormalizer_3;
	public static String DeliveryNormalizer_4;
	public static String DeliveryNormalizer_5;
	public static String DeliveryNormalizer_6;
	public static String DeliveryNormalizer_11;
	public static String DeliveryNormalizer_7;



	public static String DeliveryNormalizer_8;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
