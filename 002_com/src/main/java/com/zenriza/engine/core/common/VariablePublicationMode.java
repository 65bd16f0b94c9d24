package com.zenriza.engine.core.common;

/**
 * How a variable is published: changing during the run, fixed by the delivery, or not kept in the session log.
 */
public enum VariablePublicationMode {
	DYNAMIC, STATIC, VOLATILE
}
