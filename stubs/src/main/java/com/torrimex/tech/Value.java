package com.torrimex.tech;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a value that a property offers, which md attributes refer to (tech.tech#id?fileId=...?). */
public interface Value extends EObject {

	String getId();

	String getValue();
}
