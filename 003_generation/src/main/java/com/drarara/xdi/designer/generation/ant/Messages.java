/*
 * Holds the localized texts for the Ant tasks of this package as public static String fields. The
 * static initializer has Eclipse NLS load the bundle and assign each field the value stored under
 * the key with the same name. Callers read the fields directly, some as plain text and some as
 * String.format patterns.
 */
package com.drarara.xdi.designer.generation.ant;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the messages.properties file in this package from which the field values are
	 * loaded.
	 */
	private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.ant.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in the bundle, and the prefix names the class using it.
	 * Renaming a field without renaming its key loses the text.
	 */
	public static String Launcher_0;
	public static String Launcher_1;
	public static String Launcher_10;
	public static String Launcher_11;
	public static String Launcher_12;
	public static String Launcher_13;
	public static String Launcher_14;
	public static String Launcher_15;
	public static String Launcher_16;
	public static String Launcher_17;
	public static String Launcher_18;
	public static String Launcher_19;
	public static String Launcher_2;
	public static String Launcher_20;
	public static String Launcher_21;
	public static String Launcher_22;
	public static String Launcher_3;
	public static String Launcher_4;
	public static String Launcher_5;
	public static String Launcher_6;
	public static String Launcher_7;
	public static String Launcher_8;
	public static String Launcher_9;
	public static String ManifestCallback_0;
	public static String ManifestCallback_1;
	public static String ManifestCallback_2;
	public static String ManifestCallback_3;
	public static String ManifestCallback_4;
	public static String ManifestCallback_5;
	public static String ManifestCallback_6;
	public static String ManifestCallback_7;
	/**
	 * MdToXMLCallback uses _1 as a format with three arguments: model URI, output path and
	 * configuration name. It uses _2 as a prefix followed by a file path.
	 */
	public static String MdToXMLCallback_0;
	public static String MdToXMLCallback_1;
	public static String MdToXMLCallback_2;
	public static String MdToXMLCallback_3;
	public static String ChecksumCallback_0;
	public static String ChecksumCallback_1;
	public static String ChecksumCallback_3;
	public static String ChecksumCallback_4;
	public static String ChecksumCallback_5;
	public static String ChecksumCallback_6;
	public static String MdConfigurationCallback_0;
	public static String MdConfigurationCallback_1;
	public static String MdConfigurationCallback_2;
	public static String MdConfigurationCallback_3;
	public static String MdConfigurationCallback_4;
	/**
	 * OneProcCompilatorCallback formats _0 with three values, _2, _6 and _7 with one, _3 and _8
	 * with two, and _5 with three.
	 */
	public static String OneProcCompilatorCallback_0;
	public static String OneProcCompilatorCallback_1;
	public static String OneProcCompilatorCallback_2;
	public static String OneProcCompilatorCallback_3;
	public static String OneProcCompilatorCallback_5;
	public static String OneProcCompilatorCallback_6;
	public static String OneProcCompilatorCallback_7;
	public static String OneProcCompilatorCallback_8;
	public static String UDFXslGenerator_0;
	public static String UDFXslGenerator_1;
	public static String UDFXslGenerator_3;
	public static String XSLGeneratorUDFCallback_0;
	public static String XSLGeneratorUDFCallback_1;
	public static String XSLGeneratorUDFCallback_2;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only a holder for the static fields.
	 */
	private Messages() {
	}
}
