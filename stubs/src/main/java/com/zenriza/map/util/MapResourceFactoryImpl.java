package com.zenriza.map.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Stand-in for the factory of the resources of .map files of the designer's mapping model (com.zenriza.map), an EMF model of the
 * maker's that can't be had: XMI resources read and written with the extended metadata of the model's package.
 */
public class MapResourceFactoryImpl extends ResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		XMIResourceImpl r = new XMIResourceImpl(uri);
		r.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		r.getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
		return r;
	}
}
