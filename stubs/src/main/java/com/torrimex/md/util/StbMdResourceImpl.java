package com.torrimex.md.util;

import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.torrimex.tech.Tech;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): the resource of an .md file, an XMI resource read and
 * written with the package's extended metadata (root element md:node), which knows the merged technology of its nodes.
 */
public class StbMdResourceImpl extends IndyResourceUtil.IndyXMIResource {

	private TechMerger merger;

	public StbMdResourceImpl(URI uri) {
		super(uri);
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
