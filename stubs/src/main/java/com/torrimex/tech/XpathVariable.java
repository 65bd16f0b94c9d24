package com.torrimex.tech;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a variable of an XPath expression, bound to an expression. */
public interface XpathVariable extends EObject {

	String getName();

	String getExpression();
}
