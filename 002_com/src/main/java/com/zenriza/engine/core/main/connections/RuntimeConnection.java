package com.zenriza.engine.core.main.connections;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * A named connection of a runtime data source (JDBC connection, script engine…).
 */
public interface RuntimeConnection<T> {

	/** Closes the connection, committing or rolling back its work. */
	int close(boolean commit) throws EngineExceptionI;

	T getUnderlyingConnection() throws EngineExceptionI;
}
