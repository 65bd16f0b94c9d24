package com.zenriza.map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a datastore (a table, a file...). */
public interface Datastore extends IContainer, IMetaData {

	EList<Field> getField();

	EList<Constraint> getConstraint();

	/** The key (constraint metadata node) used to update the datastore. */
	EObject getUpdateKeyRef();

	boolean isUseCDC();
}
