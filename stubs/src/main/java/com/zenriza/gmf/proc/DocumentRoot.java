package com.zenriza.gmf.proc;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: the root of a .proc file. */
public interface DocumentRoot extends EObject {

	ActionProcess getProcess();

	void setProcess(ActionProcess value);
}
