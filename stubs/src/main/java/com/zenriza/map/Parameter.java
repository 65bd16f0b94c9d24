package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a value given to a template parameter. */
public interface Parameter extends EObject {

	String getName();

	String getValue();
}
