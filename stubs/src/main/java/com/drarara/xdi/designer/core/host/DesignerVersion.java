package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IDesignerVersionProvider;

/**
 * Stand-in for the designer's version provider: the setting (system property) {@value #VERSION}, by default the
 * version of this build.
 */
public class DesignerVersion implements IDesignerVersionProvider {

	public static final String VERSION = "xdi.designer.version";

	@Override
	public String getReleaseBuildVersion() {
		return System.getProperty(VERSION, "1.0.0-SNAPSHOT");
	}
}
