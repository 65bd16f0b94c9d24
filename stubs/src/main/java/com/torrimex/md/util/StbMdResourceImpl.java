package com.torrimex.md.util;

import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.torrimex.tech.Tech;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): the resource of an .md file, an XMI resource read and
 * written with the package's extended metadata (root element md:node), which knows the merged technology of its nodes.
 */
public class StbMdResourceImpl extends XMIResourceImpl implements IndyResourceUtil.IndyResource {

	private String id;

	private TechMerger merger;

	public StbMdResourceImpl(URI uri) {
		super(uri);
		getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
	}

	/** The technology of the model, merged (see {@link TechMerger}), or null when the model names none. */
	public Tech getTech() {
		if (merger == null) {
			merger = new TechMerger(this);
		}
		return merger.getTech();
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	/** eltId?fileId=ID once the id of the file is set (the files that builds write), else the element id. */
	@Override
	public String getURIFragment(EObject eObject) {
		String fragment = IndyResourceUtil.fragment(eObject, id);
		return fragment == null ? super.getURIFragment(eObject) : fragment;
	}

	/** The object of a fragment eltId?fileId=ID?: the element of that id. */
	@Override
	public EObject getEObject(String uriFragment) {
		int i = uriFragment.indexOf('?');
		return super.getEObject(i < 0 ? uriFragment : uriFragment.substring(0, i));
	}

	@Override
	protected void doUnload() {
		merger = null;
		super.doUnload();
	}
}
