package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: an item described by a metadata node. */
public interface IMetaData extends EObject {

	/** The metadata node, resolved. */
	EObject getRef();

	/** The metadata node, unresolved (a proxy when it is in a file not loaded yet). */
	EObject basicGetRef();
}
