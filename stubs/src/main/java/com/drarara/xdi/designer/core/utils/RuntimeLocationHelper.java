package com.drarara.xdi.designer.core.utils;

import java.io.File;

/**
 * Stand-in for the designer's RuntimeLocationHelper (com.drarara.xdi.designer.core.utils): the folder of the runtime
 * the designer builds for. Here it is the setting (system property) {@value #RUNTIME_LOCATION}, by default the sample
 * runtime folder 002_com/runtime of the working folder.
 */
public final class RuntimeLocationHelper {

	public static final String RUNTIME_LOCATION = "xdi.designer.runtimeLocation";

	private RuntimeLocationHelper() {
	}

	public static File getRuntimeLocation() {
		return new File(System.getProperty(RUNTIME_LOCATION, "002_com/runtime")).getAbsoluteFile();
	}
}
