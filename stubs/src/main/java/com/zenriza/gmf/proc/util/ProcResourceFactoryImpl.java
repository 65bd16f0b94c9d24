package com.zenriza.gmf.proc.util;

import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.zenriza.gmf.proc.ProcPackage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Stand-in for the factory of the resources of .proc files of the designer's process model (com.zenriza.gmf.proc), an EMF model of the
 * maker's that can't be had: XMI resources read and written with the extended metadata of the model's package, which
 * know the id of their file.
 */
public class ProcResourceFactoryImpl extends ResourceFactoryImpl {

	static {
		ProcPackage.eINSTANCE.getNsURI();
	}

	@Override
	public Resource createResource(URI uri) {
		return new IndyResourceUtil.IndyXMIResource(uri);
	}
}
