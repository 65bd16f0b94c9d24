package com.torrimex.md;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): an
 * element of an md model with an id (a node, an attribute).
 */
public interface Element extends EObject {

	String getId();

	void setId(String value);
}
