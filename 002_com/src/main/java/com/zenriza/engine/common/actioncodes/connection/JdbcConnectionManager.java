/*
 * Resolves which session connection an action uses and obtains it. prepareConnection must run
 * first to choose the connection and its final name; setConnection then takes it from the
 * connection manager's runtime data source, creating that data source on first use; close gives it
 * back, committing or not as set at construction.
 */
package com.zenriza.engine.common.actioncodes.connection;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.core.manager.IActionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens a JDBC connection of the session for an action code or a script, as the SQL actions do:
 * AUTOCOMMIT and AUTONOMOUS transactions get a connection of their own for the action, a named
 * transaction the connection of that transaction, otherwise the connection's default one.
 * The parameters of prepareConnection may name another TRANSACTION_NAME or TRANSACTION_TYPE.
 */
public class JdbcConnectionManager {

	private final Logger logger = LogManager.getLogger(JdbcConnectionManager.class);
	private final String actionType;
	private String transactionName;
	private String transactionType;
	private final IActionContext actionContext;
	private final boolean commitOnClose;
	private String connectionName;
	private String finalConnectionName;
	private RuntimeConnection<Connection> connection;

	public JdbcConnectionManager(String actionType, String transactionName, IActionContext actionContext,
			String transactionType, boolean commitOnClose) {
		this.actionType = actionType;
		this.transactionName = transactionName;
		this.actionContext = actionContext;
		this.transactionType = transactionType;
		this.commitOnClose = commitOnClose;
	}

	/**
	 * Parameters override the constructor's transaction settings. For example, connection DB with
	 * type AUTONOMOUS and action id 12 gives DB.POOLED.12; with transaction name T1 and another
	 * type it gives DB.T1; otherwise it gives just DB.
	 */
	public void prepareConnection(String connectionName, Map<String, Object> params) {
		this.connectionName = connectionName;
		if (params.get("TRANSACTION_NAME") != null)
			transactionName = params.get("TRANSACTION_NAME").toString();
		if (params.get("TRANSACTION_TYPE") != null)
			transactionType = params.get("TRANSACTION_TYPE").toString();
		if ("AUTOCOMMIT".equals(transactionType) || "AUTONOMOUS".equals(transactionType))
			finalConnectionName = connectionName + ".POOLED." + actionContext.getActionId();
		else if (transactionName != null && !transactionName.isEmpty())
			finalConnectionName = connectionName + "." + transactionName;
		else
			finalConnectionName = connectionName;
	}

	@SuppressWarnings("unchecked")
	public Connection setConnection() throws EngineExceptionI {
		logger.debug("{} : {} connection {}", actionContext.getActionName(), actionType, finalConnectionName);
		// An unknown connection name fails here, before the session's connection lock is taken.
		if (!actionContext.existsConnectionManager(connectionName))
			throw new EngineExceptionI("The connection " + connectionName + " does not exist in the session");
		// The session-wide lock makes the check and the creation of the runtime data source one
		// step, so two actions can't both create one for the same connection.
		ReentrantLock lock = actionContext.getConnectionlock();
		lock.lock();
		try {
			ConnectionManagerI connManager = actionContext.getConnectionManager(connectionName);
			if (!connManager.hasRuntimeDataSource()) {
				try {
					RuntimeDatasource<Connection> dataSource = actionContext.createJdbcContainer(connManager);
					connManager.setRuntimeDataSource(dataSource);
					// A named transaction is registered only by the call that creates the data
					// source.
					if (transactionName != null && !transactionName.isEmpty())
						connManager.addTransaction(transactionName);
					// The lock is released before asking for the connection, so other actions can
					// take it while this one waits; the final block unlocks only if the lock is
					// still held, so it is never released twice.
					lock.unlock();
					connection = dataSource.getConnection(finalConnectionName);
					return connection.getUnderlyingConnection();
				} finally {
					// Runs on every exit from the creation branch, on success or failure.
					connManager.unlockAll();
				}
			}
			RuntimeDatasource<Connection> dataSource = connManager.getRuntimeDataSource();
			lock.unlock();
			connection = dataSource.getConnection(finalConnectionName);
			return connection.getUnderlyingConnection();
		} finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
	}

	/**
	 * Does nothing when no connection is held; on an engine failure, the cause is kept inside the
	 * thrown SQLException and the field is not cleared.
	 */
	public void close() throws SQLException {
		try {
			if (connection != null)
				connection.close(commitOnClose);
		} catch (EngineExceptionI e) {
			throw new SQLException(e);
		}
		connection = null;
	}
}
