package com.drarara.xdi.designer.core.services;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's IRegistryContributionHelper (com.drarara.xdi.designer.core.services): whether a model
 * contributes entries to a registry, i.e. whether entries of the registry have the model's file as their provider.
 */
public class IRegistryContributionHelper {

	private final IRegistryService registryService;
	private final ICacheService cacheService;

	public IRegistryContributionHelper(IRegistryService registryService, ICacheService cacheService) {
		this.registryService = registryService;
		this.cacheService = cacheService;
	}

	public boolean isModelContributeToRegistry(URI modelURI, Class<?> registryType) {
		String fileId = modelURI == null ? null : cacheService.getSourceId(modelURI);
		return fileId != null
				&& !registryService.getRegistry(registryType).find(key -> fileId.equals(key.getProviderFileID())).isEmpty();
	}
}
