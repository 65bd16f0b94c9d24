package com.zenriza.gmf.proc.util.custom;

import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Stand-in for the designer's StbProcResourceFactoryImpl (com.zenriza.gmf.proc.util.custom): the .proc resources of
 * the builds, which know the id of their file and give their objects fragments eltId?fileId=ID.
 */
public class StbProcResourceFactoryImpl extends ProcResourceFactoryImpl {

	/** A .proc resource that knows the id of its file. */
	public static class StbProcResource extends XMIResourceImpl implements IndyResourceUtil.IndyResource {

		private String id;

		public StbProcResource(URI uri) {
			super(uri);
		}

		@Override
		public void setId(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getURIFragment(EObject eObject) {
			String fragment = IndyResourceUtil.fragment(eObject, id);
			return fragment == null ? super.getURIFragment(eObject) : fragment;
		}

		@Override
		public EObject getEObject(String uriFragment) {
			int i = uriFragment.indexOf('?');
			return super.getEObject(i < 0 ? uriFragment : uriFragment.substring(0, i));
		}
	}

	@Override
	public Resource createResource(URI uri) {
		StbProcResource r = new StbProcResource(uri);
		r.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
		return r;
	}
}
