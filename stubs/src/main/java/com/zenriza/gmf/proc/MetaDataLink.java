package com.zenriza.gmf.proc;

import javax.xml.namespace.QName;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: a named link to a metadata node. */
public interface MetaDataLink extends EObject {

	QName getName();

	void setName(QName value);

	EObject getTarget();

	void setTarget(EObject value);

	VisibilityType getVisibility();

	void setVisibility(VisibilityType value);
}
