package com.zenriza.libraries.build.utils;

/**
 * Exception thrown by XSL operations
 *
 */
public class XSLException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * constructeur
	 */
	public XSLException() {
		super();
	}

	/**
	 * constructeur
	 * @param message le message
	 * @param cause la cause de l'erreur
	 */
	public XSLException(String message, Throwable cause) {
		// The cause is kept so the original failure appears in the stack trace.
		super(message, cause);
	}

	/**
	 * constructeur
	 * @param message le message
	 */
	public XSLException(String message) {
		super(message);
	}

	/**
	 * constructeur
	 * @param cause la cause de l'erreur
	 */
	public XSLException(Throwable cause) {
		super(cause);
	}

}
