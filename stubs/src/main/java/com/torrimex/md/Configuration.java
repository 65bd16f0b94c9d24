package com.torrimex.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): the attribute values of an md node for one named configuration. */
public interface Configuration extends EObject {

	String getName();

	EList<Attribute> getAttribute();
}
