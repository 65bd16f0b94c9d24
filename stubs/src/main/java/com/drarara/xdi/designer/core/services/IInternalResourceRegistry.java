package com.drarara.xdi.designer.core.services;

import java.util.Collection;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's IInternalResourceRegistry (com.drarara.xdi.designer.core.services): the models that the
 * designer's plug-ins ship (templates, libraries), which the workspace models may use without holding them. The console
 * example registers com.drarara.xdi.designer.core.host.InternalResourceRegistry for it.
 */
public interface IInternalResourceRegistry {

	/** The URIs of the internal models. */
	Collection<URI> getInternalResourceURI();

	/** Writes the internal models as files where the generation reads them. */
	void generateInternalResourceFiles();
}
