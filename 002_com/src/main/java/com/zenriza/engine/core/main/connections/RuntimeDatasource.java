package com.zenriza.engine.core.main.connections;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Gives the connections of a connection manager by name (transaction, pooled action connection…).
 */
public interface RuntimeDatasource<T> {

	/** The connection of that name, created on first use. */
	RuntimeConnection<T> getConnection(String name) throws EngineExceptionI;

	/** Closes every connection given so far. */
	void closeAllConnections(boolean commit) throws EngineExceptionI;
}
