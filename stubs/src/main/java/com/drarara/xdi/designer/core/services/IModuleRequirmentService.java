package com.drarara.xdi.designer.core.services;

import java.util.Collection;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's IModuleRequirmentService (com.drarara.xdi.designer.core.services): the runtime module
 * (a folder of the runtime's modules/) that a metadata model requires for its technology. The console example
 * registers com.drarara.xdi.designer.core.host.ModuleRequirements for it.
 */
public interface IModuleRequirmentService {

	/** A job that reads again the module requirements of those models. */
	Job createRefresh(Collection<URI> modelURIs);

	/** The name of the module the model at that URI specifies, or null. */
	String getSpecifiedModuleName(URI modelURI);
}
