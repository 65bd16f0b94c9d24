package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: an item whose references are resolved (see
 * com.zenriza.map.ref).
 */
public interface IReferencable<R> extends EObject {

	/** The resolved references of the item. */
	R getMapReference();
}
