/*
 * Gives each distinct EObject reference a link name, either the one supplied or a generated MD_0,
 * MD_1 and so on, and later adds one MdLink per stored reference to a node; a reference must be
 * stored before appendMdLinks or getMdLinkName can see it.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.torrimex.md.MdFactory;
import com.torrimex.md.MdLink;
import com.torrimex.md.MdNode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Tool class to help generating MD references in mapping metadata
 *
 */
class MdLinkFactory {
	 
	private int count = 0;
	Map<EObject,String> mdRefByName = new HashMap<>();

	public void storeMdRef(EObject ref, String mdLinkName) {
		// The first name stored for a reference wins, and a later call for the same reference is
		// ignored.
		if (mdRefByName.get(ref) != null) return;
		if (mdLinkName == null)
			mdLinkName = "MD_" + (count++);
		mdRefByName.put(ref,mdLinkName);
	}
	
	public void appendMdLinks(MdNode node) {
		for(Map.Entry<EObject, String> e : mdRefByName.entrySet()) {
			MdLink link =  MdFactory.eINSTANCE.createMdLink();
			link.setTarget(e.getKey());
			String mdLinkName = e.getValue();
			link.setName(mdLinkName);
			node.getMetaDataLink().add(link);
		}
	}
	
	public String getMdLinkName(EObject ref) {
		return mdRefByName.get(ref);
	}
}
