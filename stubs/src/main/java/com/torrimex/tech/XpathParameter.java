package com.torrimex.tech;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a parameter of an XPath expression. */
public interface XpathParameter extends EObject {

	XpathParameterName getName();

	String getDefaultValue();

	boolean isSubstitution();
}
