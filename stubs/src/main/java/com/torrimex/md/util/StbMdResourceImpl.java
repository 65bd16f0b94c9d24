package com.torrimex.md.util;

import com.torrimex.tech.Tech;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): the resource of an .md file, an XMI resource read and
 * written with the package's extended metadata (root element md:node), which knows the merged technology of its nodes.
 */
public class StbMdResourceImpl extends XMIResourceImpl {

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
	protected void doUnload() {
		merger = null;
		super.doUnload();
	}
}
