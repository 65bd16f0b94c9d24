package com.drarara.xdi.engine.common.exceptions;

/**
 * Exception thrown on purpose by a script of an action to make it fail.
 */
public class ActionExceptionI extends EngineExceptionI {

	private static final long serialVersionUID = 1L;

	public ActionExceptionI(String message) {
		super(message);
	}
}
