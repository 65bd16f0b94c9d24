package com.drarara.xdi.designer.core.services;

import java.io.File;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's XDIModelURIResolver service (com.drarara.xdi.designer.core.services): the file of a
 * model URI (platform:/resource/... in the workspace). The console example registers
 * com.drarara.xdi.designer.core.host.WorkspaceModelURIResolver for it.
 */
public interface XDIModelURIResolver {

	/** The file of the URI, or null when it can't be resolved. */
	File resolve(URI uri);

	boolean exists(URI uri);
}
