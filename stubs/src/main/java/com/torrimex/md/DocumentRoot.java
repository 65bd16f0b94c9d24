package com.torrimex.md;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): the document root of an md file, holding its root node. */
public interface DocumentRoot extends EObject {

	MdRootNode getNode();
}
