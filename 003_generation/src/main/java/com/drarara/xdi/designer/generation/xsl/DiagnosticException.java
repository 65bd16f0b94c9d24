package com.drarara.xdi.designer.generation.xsl;

/**
 * Exeption qui remonte les erreurs de compilation XPath.
 */
public class DiagnosticException  extends Error {

	/**
	 * Extends Error, so it is unchecked and passes through catch (Exception) blocks.
	 */
	public DiagnosticException(String message, Throwable cause) {
		super(message, cause);
	}

	public DiagnosticException(String message) {
		super(message);
	}
	
}
