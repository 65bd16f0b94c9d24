package com.torrimex.md.util;

import com.torrimex.md.MdPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/** Stand-in for the designer's metadata model (com.torrimex.md): the factory of the resources of .md files. */
public class StbMdResourceFactoryImpl extends ResourceFactoryImpl {

	static {
		MdPackage.eINSTANCE.getNsURI();
	}

	@Override
	public Resource createResource(URI uri) {
		return new StbMdResourceImpl(uri);
	}
}
