/*
 * Unchecked exception for failures while building the mapping model, with or without a cause.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

public class MappingBuildException extends RuntimeException {

	public MappingBuildException(String message, Exception cause) {
		super(message, cause);
	}

	public MappingBuildException(String message) {
		super(message);
	}
}
