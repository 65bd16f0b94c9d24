package com.zenriza.gmf.proc;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: an action run by a technology. */
public interface ActionCode extends Action {

	String getTechnology();

	void setTechnology(String value);
}
