package com.zenriza.map.ref;

import org.eclipse.emf.common.util.EList;

/**
 * Part of the stand-in for com.zenriza.map.ref: the references of a mapping, its source sets (one per target
 * container) and the errors found while resolving (references that do not resolve).
 */
public interface RMap extends RItem {

	EList<RSourceSet> getSourceSetRef();

	boolean hasErrors();

	/** The messages of the errors. */
	EList<String> getErrors();
}
