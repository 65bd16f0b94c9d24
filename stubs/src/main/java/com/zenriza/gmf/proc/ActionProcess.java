package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.EList;

/**
 * Part of the stand-in for the designer's process model com.zenriza.gmf.proc: a process, its actions (action codes,
 * sub-processes, references to other processes) and its template type (SETUP, EXECUTE... in the template processes).
 */
public interface ActionProcess extends Node {

	String getTemplateType();

	void setTemplateType(String value);

	EList<ActionCode> getActionCode();

	EList<SubActionProcess> getSubProcess();

	EList<ActionProcessRef> getActionProcessRef();

	/** All the actions of the process: its action codes, sub-processes and process references. */
	EList<Action> getAction();
}
