/*
 * Wraps another EMF URIConverter and forwards most calls to it. The exceptions are
 * createOutputStream and delete: for platform plug-in URIs whose second segment equals one fixed
 * bundle id, these become plain file operations in a folder under that bundle's Eclipse state
 * location. The folder path is computed once, in the static initializer, when the class is loaded.
 * The same initializer also asks an injected registry service to generate its internal resource
 * files. Reads, existence checks and attributes for such URIs still go to the wrapped converter,
 * so only writing and deleting are redirected.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * Specific {@link URIConverter} wrapper which redirects output streams for platform plug-in URIs of the
 * com.zenriza.gmf.map bundle to files located into the Eclipse {@link Platform} state folder of that bundle
 * (tempBuiltFiles). So generated files are not stored in the plug-in directly. All other calls are
 * delegated to the wrapped converter.
 * 
 */
public class TemporaryFolderOutputURIConverter implements URIConverter {

	/**
	 * Absolute folder under the bundle's state location that receives redirected outputs; it is
	 * fixed for the lifetime of the loaded class.
	 */
	public static final IPath temporaryBuildLocation;

	static {
		IPath ePath = Platform.getStateLocation(Platform.getBundle("com.zenriza.gmf.map"));
		ePath = ePath.append("/tempBuiltFiles");
		temporaryBuildLocation = ePath;
		// Runs once per class load, before any instance of the converter exists.
		E4InjectorHelper.getService(IInternalResourceRegistry.class).generateInternalResourceFiles();
	}

	/**
	 * Receives every call that is not redirected; it is set only by the constructor.
	 */
	private URIConverter wrappedConverter;

	public TemporaryFolderOutputURIConverter(final URIConverter base) {
		wrappedConverter = base;
	}

	@Override
	public URI normalize(final URI uri) {
		return wrappedConverter.normalize(uri);
	}

	@Override
	public Map<URI, URI> getURIMap() {
		return wrappedConverter.getURIMap();
	}

	@Override
	public EList<URIHandler> getURIHandlers() {
		return wrappedConverter.getURIHandlers();
	}

	@Override
	public URIHandler getURIHandler(final URI uri) {
		return wrappedConverter.getURIHandler(uri);
	}

	@Override
	public EList<ContentHandler> getContentHandlers() {
		return wrappedConverter.getContentHandlers();
	}

	@Override
	public InputStream createInputStream(final URI uri) throws IOException {
		return wrappedConverter.createInputStream(uri);
	}

	@Override
	public InputStream createInputStream(final URI uri, final Map<?, ?> options) throws IOException {
		return wrappedConverter.createInputStream(uri, options);
	}

	/**
	 * Passes null options, which the redirected branch ignores and the wrapped converter receives
	 * unchanged.
	 */
	public OutputStream createOutputStream(final URI uri) throws IOException {
		return createOutputStream(uri, null);
	}

	@Override
	public OutputStream createOutputStream(final URI uri, final Map<?, ?> options) throws IOException {
		// Segment 0 of a platform plug-in URI is "plugin" and segment 1 is the bundle id, so for
		// platform:/plugin/<bundle>/a/b.x this test reads the bundle id; the count check guards
		// the call to segment(1).
		if (uri.isPlatformPlugin() && uri.segmentCount() > 1 && "com.zenriza.gmf.map".equals(uri.segment(1))) {
			// Only the last segment is kept, so platform:/plugin/<bundle>/model/out.xml is written
			// to <state folder>/out.xml, and two URIs ending in the same file name map to one
			// file.
			IPath p = temporaryBuildLocation.append(uri.lastSegment());
			File f = p.toFile();
			String parent = f.getParent();
			// Creates the state folder on first write; the mkdirs result is not checked, so a
			// failure surfaces as the FileOutputStream exception.
			if (parent != null) {
				new File(parent).mkdirs();
			}
			// The FileOutputStream truncates any existing file, and the caller must close the
			// returned stream to flush the buffer.
			return new BufferedOutputStream(new FileOutputStream(f));
		}
		return wrappedConverter.createOutputStream(uri, options);
	}

	@Override
	public void delete(final URI uri, final Map<?, ?> options) throws IOException {
		// Uses the same match as createOutputStream, so a file written there is deleted from the
		// same flat location.
		if (uri.isPlatformPlugin() && uri.segmentCount() > 1 && "com.zenriza.gmf.map".equals(uri.segment(1))) {
			IPath p = temporaryBuildLocation.append(uri.lastSegment());
			// A file that does not exist is not treated as an error here.
			Files.deleteIfExists(p.toFile().toPath());
		} else {
			wrappedConverter.delete(uri, options);
		}
	}

	@Override
	public Map<String, ?> contentDescription(final URI uri, final Map<?, ?> options) throws IOException {
		return wrappedConverter.contentDescription(uri, options);
	}

	@Override
	public boolean exists(final URI uri, final Map<?, ?> options) {
		return wrappedConverter.exists(uri, options);
	}

	@Override
	public Map<String, ?> getAttributes(final URI uri, final Map<?, ?> options) {
		return wrappedConverter.getAttributes(uri, options);
	}

	@Override
	public void setAttributes(final URI uri, final Map<String, ?> attributes, final Map<?, ?> options) throws IOException {
		wrappedConverter.setAttributes(uri, attributes, options);
	}

}
