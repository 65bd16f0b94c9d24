/*
 * Wraps a data source obtained once from DataSourceManager and lends out a single lazily opened
 * JDBC Connection. close commits or rolls back that connection before releasing it, so it has work
 * to do only after getUnderlyingConnection has run.
 */
package com.zenriza.engine.main.connections;

import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceConfiguration;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JdbcRuntimeConnection
	 implements RuntimeConnection<Connection> {

	private final DataSource dataSource;
	
	/**
	 * Null means no connection is open; getUnderlyingConnection opens one on demand and a
	 * successful close resets it so the next call opens a fresh one.
	 */
	private Connection currentConnection = null;
	
	public JdbcRuntimeConnection(DataSourceConfiguration configuration) {
		this.dataSource = DataSourceManager.instance().getDataSource(configuration);
	}
	
	@Override
	public int close(boolean commitTrans) throws EngineExceptionI {
		if(currentConnection!=null) {
			try {
				if(commitTrans) {
					// Commit and rollback are skipped in auto-commit mode, where JDBC drivers may
					// throw on them.
					if(!currentConnection.getAutoCommit()) {
						currentConnection.commit();
					}
				} else {
					if(!currentConnection.getAutoCommit()) {
						currentConnection.rollback();
					}
				}
				currentConnection.close();
				// Reached only when close succeeded; if any step above throws, the field keeps the
				// old connection.
				currentConnection = null;
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}
		}
		// Returns 1 whether or not a connection was open.
		return 1;
	}

	@Override
	public Connection getUnderlyingConnection() throws EngineExceptionI {
		try {
			if(currentConnection==null) {
				currentConnection = dataSource.getConnection();
			}
			return currentConnection;
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

}
