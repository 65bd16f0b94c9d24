package com.drarara.xdi.designer.core.models;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

/**
 * Stand-in for the designer's BuiltPlatformResourceURIHandler (com.drarara.xdi.designer.core.models): reads and writes
 * the files that builds make under platform:/resource/project/indy.build/..., the files of that folder of the
 * workspace (resolved by the XDIModelURIResolver service); the folders are made on write.
 */
public class BuiltPlatformResourceURIHandler extends URIHandlerImpl {

	public static final String BUILD_FOLDER = "indy.build";

	private static File file(URI uri) throws IOException {
		XDIModelURIResolver resolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
		File f = resolver == null ? null : resolver.resolve(uri.trimFragment());
		if (f == null)
			throw new IOException("No file for " + uri);
		return f;
	}

	@Override
	public boolean canHandle(URI uri) {
		return uri.isPlatformResource() && uri.segmentCount() > 3 && BUILD_FOLDER.equals(uri.segment(2));
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		return new FileInputStream(file(uri));
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		File f = file(uri);
		f.getParentFile().mkdirs();
		return new FileOutputStream(f);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		try {
			return file(uri).exists();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		File f = file(uri);
		if (f.exists() && !f.delete())
			throw new IOException("Unable to delete " + f);
	}
}
