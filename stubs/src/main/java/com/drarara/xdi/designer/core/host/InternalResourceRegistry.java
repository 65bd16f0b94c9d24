package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's internal resource registry. The models the designer's plug-ins ship are not here: the
 * registry holds the URIs its host adds (none in the console example), which are files already.
 */
public class InternalResourceRegistry implements IInternalResourceRegistry {

	private final List<URI> uris = new CopyOnWriteArrayList<>();

	public void add(URI uri) {
		uris.add(uri);
	}

	@Override
	public Collection<URI> getInternalResourceURI() {
		return uris;
	}

	@Override
	public void generateInternalResourceFiles() {
		// the models added are files of the host already
	}
}
