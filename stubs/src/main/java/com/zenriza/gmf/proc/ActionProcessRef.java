package com.zenriza.gmf.proc;

import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: an action that runs another process. */
public interface ActionProcessRef extends Action {

	/** The process run (resolved). */
	EObject getTargetName();

	void setTargetName(EObject value);

	/** The process run, as it is referred to (the proxy when it is in another file and not resolved). */
	EObject getTargetAsProxy();
}
