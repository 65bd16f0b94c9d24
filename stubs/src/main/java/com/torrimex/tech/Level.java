package com.torrimex.tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a level of a technology (the type of an md node, its defType), with its properties (the attributes of the
 * nodes) and XPath expressions. A level may name a parent level whose properties and expressions it inherits (see
 * com.torrimex.md.util.TechMerger).
 */
public interface Level extends EObject {

	String getCode();

	String getXmlName();

	String getConnectionClass();

	boolean isIsFile();

	boolean isSubMetaDataFileCapability();

	String getParent();

	EList<Property> getAttribute();

	/** The property of that full code (level code, dot, property code), or null. */
	Property getAttributeByCode(String fullCode);

	EList<XpathExpression> getXPathExpression();
}
