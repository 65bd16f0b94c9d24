package com.torrimex.tech.util;

import com.torrimex.tech.TechPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech): the factory of the resources of .tech files,
 * XMI resources read and written with the package's extended metadata (root element tech:tech).
 */
public class TechResourceFactoryImpl extends ResourceFactoryImpl {

	static {
		TechPackage.eINSTANCE.getNsURI();
	}

	@Override
	public Resource createResource(URI uri) {
		XMIResourceImpl r = new XMIResourceImpl(uri);
		r.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
		return r;
	}
}
