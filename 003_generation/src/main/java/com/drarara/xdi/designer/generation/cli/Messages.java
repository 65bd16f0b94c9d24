/*
 * Holds the localized message strings for the shell commands in this package. When the class
 * loads, the static block has NLS fill each public static String field from the properties bundle
 * named by BUNDLE_NAME, matching field names to keys, so renaming a field means renaming its key
 * as well. Some strings are format patterns filled by String.format, such as the folder paths and
 * module names in DeliveryShellCommand, and others are prefixes joined to an exception message.
 */
package com.drarara.xdi.designer.generation.cli;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.drarara.xdi.designer.generation.cli.messages"; //$NON-NLS-1$

  public static String BuildShellCommand_0;

  public static String BuildShellCommand_1;

  public static String BuildShellCommand_2;

  public static String BuildShellCommand_23;

  public static String BuildShellCommand_25;

  public static String BuildShellCommand_3;

  public static String BuildShellCommand_4;

  public static String DeliveryShellCommand_3;

  public static String DeliveryShellCommand_6;

  public static String DeliveryShellCommand_7;

  public static String DeliveryShellCommand_8;

  public static String DeliveryShellCommand_9;

  public static String LaunchShellCommand_0;

  public static String LaunchShellCommand_1;

  public static String LaunchShellCommand_10;

  public static String LaunchShellCommand_2;

  public static String LaunchShellCommand_3;

  public static String LaunchShellCommand_5;

  public static String LaunchShellCommand_7;

  public static String LaunchShellCommand_9;

  public static String UberRuntimeShellCommand_1;

  public static String UberRuntimeShellCommand_10;

  public static String UberRuntimeShellCommand_2;

  public static String UberRuntimeShellCommand_3;

  public static String UberRuntimeShellCommand_4;

  public static String UberRuntimeShellCommand_5;

  public static String UberRuntimeShellCommand_6;

  public static String UberRuntimeShellCommand_7;

  public static String UberRuntimeShellCommand_8;

  public static String UberRuntimeShellCommand_9;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Not instantiable; only the static fields are used.
   */
  private Messages() {
  }

}
