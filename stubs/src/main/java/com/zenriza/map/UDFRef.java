package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a UDF library used by a mapping. */
public interface UDFRef extends EObject {

	/** The file id of the UDF library (its md model). */
	String getIdentifier();
}
