/*
 * Holds localized message strings for the md generation code; when the class loads,
 * NLS.initializeMessages fills each public static field from the bundle entry whose key matches
 * the field name.
 */
package com.drarara.xdi.designer.generation.md;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle the fields are loaded from.
	 */
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.md.messages"; //$NON-NLS-1$
	public static String Md2XmlConverter_0;
	public static String Md2XmlConverter_1;
	public static String Md2XmlConverter_12;
	public static String Md2XmlConverter_13;
	public static String Md2XmlConverter_3;
	public static String Md2XmlConverter_4;
	public static String Md2XmlConverter_errorConvert;
	public static String Md2XmlConverter_errorMdConvert;
	public static String Md2XmlConverter_errorMdLink;
	public static String Md2XmlConverter_errorRef;
	public static String MdReader_0;
	public static String MdReader_1;
	public static String MdReader_2;
	public static String MdReader_3;
	public static String MdReader_4;
	public static String MdReader_5;
	public static String MdReader_6;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, since only the static fields are used.
	 */
	private Messages() {
	}
}
