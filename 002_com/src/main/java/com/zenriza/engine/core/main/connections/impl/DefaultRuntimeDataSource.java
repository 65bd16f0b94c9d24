/*
 * Keeps one connection per name: the given function makes it on the first request and later
 * requests reuse it. closeAllConnections closes and forgets every connection, so a later request
 * for the same name makes a new one.
 */
package com.zenriza.engine.core.main.connections.impl;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Runtime data source creating its connections by name with a function, once per name.
 */
public class DefaultRuntimeDataSource<T> implements RuntimeDatasource<T> {

	private final Function<String, ? extends RuntimeConnection<T>> createFunction;
	private final Map<String, RuntimeConnection<T>> connections = new ConcurrentHashMap<>();

	public DefaultRuntimeDataSource(Function<String, ? extends RuntimeConnection<T>> createFunction) {
		this.createFunction = createFunction;
	}

	@Override
	public RuntimeConnection<T> getConnection(String name) throws EngineExceptionI {
		try {
			return connections.computeIfAbsent(name, createFunction);
		} catch (RuntimeException e) {
			// An exception from the function leaves computeIfAbsent unchecked and stores no entry.
			// Its EngineExceptionI cause is rethrown as it is; anything else is wrapped.
			throw e.getCause() instanceof EngineExceptionI ? (EngineExceptionI) e.getCause() : new EngineExceptionI(e);
		}
	}

	@Override
	public void closeAllConnections(boolean commit) throws EngineExceptionI {
		// The loop runs over a copy of the names so that entries can be removed while looping.
		for (String name : new ArrayList<>(connections.keySet()))
			connections.remove(name).close(commit);
	}
}
