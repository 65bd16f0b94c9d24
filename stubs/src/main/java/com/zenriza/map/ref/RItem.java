package com.zenriza.map.ref;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the resolved references of the designer's mapping model (com.zenriza.map.ref): what an item of a
 * mapping refers to, worked out from the mapping (the fields that its expression names as alias.field, the
 * containers of a template...). Each item of the mapping has one, computed once per mapping.
 */
public interface RItem extends EObject {

	/** The item of the mapping. */
	EObject getDataModel();
}
