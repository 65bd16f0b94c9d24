package com.drarara.xdi.designer.core.services;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's IOverrideService (com.drarara.xdi.designer.core.services): tells the md models that
 * override the model they derive from (rather than extending one of its nodes as a sub model). The host registers
 * com.drarara.xdi.designer.core.host.WorkspaceCacheService for it.
 */
public interface IOverrideService {

	boolean isOverrider(URI modelURI);
}
