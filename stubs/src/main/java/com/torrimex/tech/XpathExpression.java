package com.torrimex.tech;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): an XPath expression that the generation calls by its codes. */
public interface XpathExpression extends EObject {

	EList<QName> getCode();

	String getDescription();

	String getExpression();

	boolean isIsProvider();

	EList<XpathParameter> getXPathParameter();

	EList<XpathVariable> getXPathVariable();
}
