package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.URIHandlerImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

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

	/**
	 * The resource of a model file (.md, .proc): XMI read and written with the extended metadata of the model's package,
	 * that knows the id of its file.
	 */
	class IndyXMIResource extends XMIResourceImpl implements IndyResource {

		private String id;

		public IndyXMIResource(URI uri) {
			super(uri);
			getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
			getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
			getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
		}

		@Override
		public void setId(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		/** eltId?fileId=ID, else the element id. */
		@Override
		public String getURIFragment(EObject eObject) {
			String fragment = fragment(eObject, fileId());
			return fragment == null ? super.getURIFragment(eObject) : fragment;
		}

		/** The id of the file: the one set (the files that builds write), else that of its root element. */
		private String fileId() {
			if (id != null || getContents().isEmpty())
				return id;
			EObject root = getContents().get(0);
			if (EcoreUtil.getID(root) == null && !root.eContents().isEmpty())
				root = root.eContents().get(0);
			return EcoreUtil.getID(root);
		}

		/** The object of a fragment eltId?fileId=ID?: the element of that id. */
		@Override
		public EObject getEObject(String uriFragment) {
			int i = uriFragment.indexOf('?');
			return super.getEObject(i < 0 ? uriFragment : uriFragment.substring(0, i));
		}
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
