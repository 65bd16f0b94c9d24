package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.URIHandlerImpl;

/**
 * Stand-in for the designer's IndyResourceUtil (com.drarara.xdi.designer.core.models): the model files of the
 * designer refer to an object of another file as uri#eltId?fileId=ID? (the id of the element, then the id of the file,
 * which is the id of its root element).
 */
public interface IndyResourceUtil {

	/** A resource that knows the id of its file, and gives its objects fragments eltId?fileId=ID. */
	interface IndyResource {

		void setId(String id);

		String getId();
	}

	/** The fragment of an object of a file of that id: eltId?fileId=ID? (null when the file or the object has no id). */
	static String fragment(EObject object, String fileId) {
		String id = EcoreUtil.getID(object);
		if (id == null || fileId == null)
			return null;
		return id + "?fileId=" + fileId + "?";
	}

	/**
	 * Writes the references to the files of the workspace (platform:/resource/...) as they are, so that a file built
	 * elsewhere (a temporary folder) still points to the models it was built from.
	 */
	class IndyURIHandler extends URIHandlerImpl {

		@Override
		public URI deresolve(URI uri) {
			if (uri.isPlatformResource())
				return uri;
			return super.deresolve(uri);
		}
	}
}
