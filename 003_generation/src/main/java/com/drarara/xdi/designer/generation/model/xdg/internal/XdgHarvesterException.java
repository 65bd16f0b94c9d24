/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.drarara.xdi.designer.generation.model.xdg.internal;

public class XdgHarvesterException extends Exception {

	public XdgHarvesterException(String message, Exception cause) {
		super(message,cause);
	}

	public XdgHarvesterException(String message) {
		super(message);
	}

}
