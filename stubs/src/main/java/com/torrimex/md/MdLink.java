package com.torrimex.md;

import org.eclipse.emf.ecore.EObject;

/** Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): a metadata link (element metaDataLink) from an md node to another md node. */
public interface MdLink extends EObject {

	String getName();

	/** The node linked to (a proxy when it is not loaded), or null. */
	EObject getTarget();

	/** The target as it is written (uri#eltId?fileId=...?), or null. */
	String getTargetValue();

	void setName(String value);

	/** Links to that node (written as its URI, see MdFactoryHelper#toReference). */
	void setTarget(EObject value);
}
