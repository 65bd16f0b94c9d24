package com.torrimex.tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a technology, the root of a .tech file (element tech:tech), with its levels, its XPath expressions and its
 * metadata link types.
 */
public interface Tech extends EObject {

	String getId();

	EList<Level> getLevel();

	/** The level of that code, or null. */
	Level getLevel(String code);

	EList<XpathExpression> getXPathExpression();

	EList<MetaDataLinkType> getMetaDataLinkType();
}
