package com.zenriza.engine.core.main.connections;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.Global;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.manager.IActionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection of a session (named in the delivery, or made for a script engine): its parameters,
 * its transactions, and the runtime data source that gives its open connections by name.
 * A new data source stays locked from setRuntimeDataSource until unlockAll, once its creator has
 * opened the first connection: the other actions wait for it in getRuntimeDataSource.
 */
public class ConnectionManagerI {

	private final ISessionContext engineContext;
	private final String connectionName;
	private final String connectionType;
	private final Map<String, String> parameters = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> transactions = ConcurrentHashMap.newKeySet();
	private RuntimeDatasource<?> runtimeDataSource;
	private boolean locked;
	/** false as soon as an uncertified object uses this connection */
	private boolean certified = true;

	public ConnectionManagerI(ISessionContext engineContext, String connectionName, String connectionType) {
		this.engineContext = engineContext;
		this.connectionName = connectionName;
		this.connectionType = connectionType;
	}

	public void addConnectionParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** The parameter with its variable expressions and substitution scripts resolved, null when not set. */
	public String getConnectionParameter(IActionContext callingAction, String name) throws EngineExceptionI {
		String value = parameters.get(name);
		return value == null ? null : Global.transformStringParameter(callingAction, value, engineContext, false);
	}

	public String getConnectionParameterWithoutTransfo(String name) {
		return parameters.get(name);
	}

	public Iterator<String> getParameterListIterator() {
		return new ArrayList<>(parameters.keySet()).iterator();
	}

	public void addTransaction(String transactionName) {
		transactions.add(transactionName);
	}

	public synchronized void addCertifiedObject(boolean certifiedObject) {
		certified &= certifiedObject;
	}

	public synchronized boolean hasRuntimeDataSource() {
		return runtimeDataSource != null;
	}

	public synchronized void setRuntimeDataSource(RuntimeDatasource<?> dataSource) {
		if (dataSource != runtimeDataSource)
			locked = dataSource != null;
		runtimeDataSource = dataSource;
	}

	/** Raw: each caller knows the kind of connections its manager holds. */
	@SuppressWarnings("rawtypes")
	public synchronized RuntimeDatasource getRuntimeDataSource() throws EngineExceptionI {
		try {
			while (locked)
				wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EngineExceptionI(e);
		}
		return runtimeDataSource;
	}

	public synchronized void unlockAll() {
		locked = false;
		notifyAll();
	}

	/** Closes the open connections, committing their work or rolling it back. */
	public void closeAllConnections(boolean commit) throws EngineExceptionI {
		RuntimeDatasource<?> dataSource;
		synchronized (this) {
			dataSource = runtimeDataSource;
		}
		if (dataSource != null)
			dataSource.closeAllConnections(commit);
	}

	public synchronized void clear() {
		parameters.clear();
		transactions.clear();
		runtimeDataSource = null;
		unlockAll();
	}
}
