package com.torrimex.tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had): a property of a level, i.e. an attribute that the md nodes of that level may hold. */
public interface Property extends EObject {

	/** The short code, unique in its level. */
	String getCode();

	/** The code of the level holding the property, a dot and the short code: the defType of the md attributes. */
	String getFullCode();

	String getXmlName();

	String getDisplayName();

	PropertyType getType();

	String getDefault();

	/** An XPath expression evaluated on the md node (its element in the XML view of its md set) giving the default. */
	String getMdDefaultXpath();

	/** Whether the values go to the configuration file by default. */
	boolean isExternalize();

	/** Whether the values may go to the configuration file at all (when set). */
	boolean isExternalizable();

	boolean isSetExternalizable();

	boolean isSetXdgHarvested();

	/** Several values. */
	boolean isUnbounded();

	/** Several key/value entries. */
	boolean isKeyValue();

	/** Whether a default value applies: a single value that is not a reference. */
	boolean supportDefaultValue();

	EList<Value> getValue();
}
