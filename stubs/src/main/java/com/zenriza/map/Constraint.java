package com.zenriza.map;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a constraint of a target datastore. */
public interface Constraint extends EObject {

	String getName();

	/** Whether the rows breaking it are rejected. */
	boolean isReject();

	EObject getRef();

	EObject basicGetRef();
}
