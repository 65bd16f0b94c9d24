package com.torrimex.md;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): a metadata link (element metaDataLink) from an md node to another md node. */
public interface MdLink extends EObject {

	String getName();

	String getTarget();
}
