package com.torrimex.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): an attribute of an md node: a value (or values) of a property of the node's level, named by its defType. */
public interface Attribute extends EObject {

	String getId();

	String getDefType();

	String getValue();

	String getRef();

	EList<String> getValues();

	EList<String> getRefs();
}
