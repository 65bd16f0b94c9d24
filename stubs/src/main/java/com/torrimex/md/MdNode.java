package com.torrimex.md;

import com.torrimex.tech.Property;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): a node of an md model, of the level of its technology named by its defType, with its attributes, configurations,
 * child nodes and metadata links.
 */
public interface MdNode extends EObject {

	String getId();

	String getName();

	String getDefType();

	/** A reference to another node (md:ref, uri#eltId?fileId=...?). */
	String getRef();

	EList<Attribute> getAttribute();

	EList<Configuration> getConfiguration();

	EList<MdNode> getNode();

	EList<MdLink> getMetaDataLink();

	/** The attribute of the property of that short code of the node's level, or null. */
	Attribute getAttributeByShortCode(String shortCode);

	/** The property of that short code of the node's level (in the merged technology), or null. */
	Property getPropertyByShortCode(String shortCode);

	/**
	 * Evaluates the XPath expression of that code (of the node's level, else of the technology) on the node's element in
	 * the XML view of its md set; the view and the results are cached until the md set changes.
	 *
	 * @return a String, or the list of the string values of the nodes selected
	 */
	Object evaluateXpathExpressionMdSetCached(String code) throws Exception;
}
