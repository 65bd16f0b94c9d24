package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's internal resource registry: the models the designer's plug-ins ship. Of those, it holds
 * the harvest technology resource.tech (a resource beside this class, the levels of the xDG md that a mapping's harvest
 * writes), written as a file into a folder of its own when first asked for; its host may add others, which are files
 * already. The model cache ({@link WorkspaceCacheService}) indexes them by the id of their root element.
 */
public class InternalResourceRegistry implements IInternalResourceRegistry {

	/** The internal models of this stand-in, resources beside this class. */
	private static final List<String> SHIPPED = List.of("resource.tech");

	private final List<URI> uris = new CopyOnWriteArrayList<>();
	private boolean generated;

	public void add(URI uri) {
		uris.add(uri);
	}

	@Override
	public Collection<URI> getInternalResourceURI() {
		generateInternalResourceFiles();
		return uris;
	}

	@Override
	public synchronized void generateInternalResourceFiles() {
		if (generated)
			return;
		generated = true;
		try {
			Path folder = Files.createTempDirectory("xdi-internal-resources");
			folder.toFile().deleteOnExit();
			for (String name : SHIPPED) {
				Path file = folder.resolve(name);
				try (InputStream in = InternalResourceRegistry.class.getResourceAsStream(name)) {
					Files.copy(in, file);
				}
				file.toFile().deleteOnExit();
				uris.add(URI.createFileURI(file.toString()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("The internal resources cannot be written", e);
		}
	}
}
