package com.drarara.xdi.designer.core.services;

/**
 * Stand-in for the designer's IDesignerVersionProvider (com.drarara.xdi.designer.core.services): the version of the
 * designer that builds a package, written in its manifest. The console example registers
 * com.drarara.xdi.designer.core.host.DesignerVersion for it.
 */
public interface IDesignerVersionProvider {

	String getReleaseBuildVersion();
}
