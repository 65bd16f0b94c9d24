package com.drarara.xdi.designer.core.models;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

/**
 * Stand-in for the designer's InternalResourceURIConverter (com.drarara.xdi.designer.core.models): the URI converter
 * of the resource sets that read the workspace models; a platform:/resource URI is read from the file that the
 * XDIModelURIResolver service gives. The designer also maps its internal resources (models inside its plug-ins),
 * which do not exist here.
 */
public class InternalResourceURIConverter extends ExtensibleURIConverterImpl {

	public InternalResourceURIConverter() {
		this(true);
	}

	/**
	 * @param generateInternalResources whether the files of the internal resources are generated when missing (there
	 *                                  are none here)
	 */
	public InternalResourceURIConverter(boolean generateInternalResources) {
	}

	@Override
	public URI normalize(URI uri) {
		if (uri.isPlatformResource()) {
			XDIModelURIResolver resolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
			File f = resolver == null ? null : resolver.resolve(uri.trimFragment());
			if (f != null) {
				URI file = URI.createFileURI(f.getAbsolutePath());
				return uri.hasFragment() ? file.appendFragment(uri.fragment()) : file;
			}
		}
		return super.normalize(uri);
	}
}
