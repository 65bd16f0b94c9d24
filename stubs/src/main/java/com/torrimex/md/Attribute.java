package com.torrimex.md;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): an attribute of an md node: a value (or values) of a property of the node's level, named by its defType. */
public interface Attribute extends Element {

	String getDefType();

	String getValue();

	/** The object the attribute refers to (a proxy when it is not loaded), or null. */
	EObject getRef();

	/** The reference as it is written (uri#eltId?fileId=...?), or null. */
	String getRefValue();

	EList<String> getValues();

	EList<String> getRefs();

	void setDefType(String value);

	void setValue(String value);

	void setRef(String value);

	/** Refers to that object (written as its URI, see MdFactoryHelper#toReference). */
	void setRef(EObject value);

	/** The value entries (key, value) of the attribute, as a map backed by them. */
	java.util.Map<String, String> getValueEntry();

	/** The property of the attribute's short code in the level of its node, or null. */
	com.torrimex.tech.Property getTechProperty();
}
