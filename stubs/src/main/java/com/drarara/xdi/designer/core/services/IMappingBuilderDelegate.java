package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Stand-in for the designer's IMappingBuilderDelegate service (com.drarara.xdi.designer.core.services): builds the
 * metadata (.md) and process (.proc) of a mapping. The designer calls buildMapping on the resource of a saved .map
 * (the built files go to the workspace), prebuildMapping before a generation (to a temporary folder).
 */
public interface IMappingBuilderDelegate {

	void buildMapping(Resource resource) throws Exception;

	void prebuildMapping(Resource resource) throws Throwable;

	boolean canBeBuilt(Resource resource);

	/** The files prebuildMapping writes for the mapping of that URI. */
	List<String> getPrebuiltFilesPath(URI mappingURI) throws Exception;

	/** The ids of the model files the mapping depends on. */
	Collection<String> getAllDependancies(URI mappingURI);
}
