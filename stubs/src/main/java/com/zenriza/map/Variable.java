package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a variable (metadata node) used by a mapping. */
public interface Variable extends EObject {

	String getAlias();

	EObject basicGetRef();
}
