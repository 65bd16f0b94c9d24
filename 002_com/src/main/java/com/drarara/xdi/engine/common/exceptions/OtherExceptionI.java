package com.drarara.xdi.engine.common.exceptions;

/**
 * Exception of the password and ciphering services.
 */
public class OtherExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public OtherExceptionI(String message) {
		super(message);
	}

	public OtherExceptionI(String message, Throwable cause) {
		super(message, cause);
	}
}
