package com.zenriza.gmf.proc;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc (see ProcPackage). */
public interface AltId extends EObject {

	String getOrigin();

	void setOrigin(String value);

	String getValue();

	void setValue(String value);
}
