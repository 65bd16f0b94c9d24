package com.torrimex.tech;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a named value of a metadata link type. */
public interface Parameter extends EObject {

	String getName();

	String getValue();
}
