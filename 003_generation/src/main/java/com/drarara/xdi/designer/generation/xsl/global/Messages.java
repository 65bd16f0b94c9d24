/*
 * Uses Eclipse NLS to fill each public static String field from the bundle key of the same name
 * when the class initializes, loading the messages bundle in this package. Strings_0 serves as a
 * String.format pattern given the unsupported escaping format name.
 */
package com.drarara.xdi.designer.generation.xsl.global;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.xsl.global.messages"; //$NON-NLS-1$

    public static String Functions_0;
    public static String Functions_4;
    public static String Strings_0;
    public static String XPathExpressionImplI_0;
    public static String XPathExpressionImplI_1;
    public static String XPathExpressionImplI_2;
    public static String XPathExpressionImplI_3;
    public static String XPathExpressionImplI_4;

	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
