/*
 * Holds localized message strings that Eclipse NLS fills at class load from the messages bundle in
 * this package, each public static field matched to a key of the same name; ExecuteAnt uses
 * ExecuteAnt_64 for the temporary folder log line and ExecuteAnt_104 and ExecuteAnt_107 for build
 * error statuses.
 */
package com.drarara.xdi.designer.generation;

import org.eclipse.osgi.util.NLS;

/**
 * Helper to use localized messages.
 */
class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.messages"; //$NON-NLS-1$

    public static String ExecuteAnt_1;

    public static String ExecuteAnt_10;

    public static String ExecuteAnt_101;

    public static String ExecuteAnt_104;

    public static String ExecuteAnt_107;

    public static String ExecuteAnt_108;

    public static String ExecuteAnt_109;

    public static String ExecuteAnt_110;

    public static String ExecuteAnt_122;

    public static String ExecuteAnt_2;

    public static String ExecuteAnt_4;

    public static String ExecuteAnt_53;

    public static String ExecuteAnt_55;

    public static String ExecuteAnt_56;

    public static String ExecuteAnt_64;

    public static String ExecuteAnt_88;

    public static String AntJobHelper_0;

    public static String AntJobHelper_26;

    public static String AntJobHelper_33;

    public static String AntJobHelper_34;

    public static String AntJobHelper_41;

    public static String AntJobHelper_5;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is used only through its static fields.
     */
    private Messages() {
    }
}
