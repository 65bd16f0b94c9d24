package com.torrimex.md;

import org.eclipse.emf.ecore.EFactory;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): its
 * factory.
 */
public interface MdFactory extends EFactory {

	MdFactory eINSTANCE = (MdFactory) MdPackage.eINSTANCE.getEFactoryInstance();

	DocumentRoot createDocumentRoot();

	MdNode createMdNode();

	MdRootNode createMdRootNode();

	Attribute createAttribute();

	MdLink createMdLink();
}
