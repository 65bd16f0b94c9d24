/*
 * Reads the JDBC settings of one connection manager once, at construction, into a
 * DataSourceConfiguration, then builds a new JdbcRuntimeConnection over that same configuration on
 * every apply, ignoring the string argument. A missing driver or URL raises EngineExceptionI.
 * Optional pool settings fall back to existing defaults when they are absent or unparsable. The
 * password goes through the calling action's decryptString, and autocommit is always enabled.
 */
package com.zenriza.engine.main.connections;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.zenriza.engine.core.manager.IActionContext;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceConfiguration;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcRuntimeConnectionCreateFunction
   implements Function<String,RuntimeConnection<Connection>> {

	private final DataSourceConfiguration dataSourceConfiguration;
	
	public JdbcRuntimeConnectionCreateFunction(
			IActionContext callingAction,
			ConnectionManagerI connectionManager) throws EngineExceptionI {
		// Any error while reading parameters is thrown from the constructor, so an instance exists
		// only with a complete configuration.
		this.dataSourceConfiguration = createDataSourceConfiguration(callingAction,connectionManager);
	}
	
	/**
	 * Field initializers run before the constructor body, so this logger is already set when
	 * createDataSourceConfiguration uses it, even though it is declared after the constructor.
	 */
	private final Logger logger = LogManager.getLogger(JdbcRuntimeConnectionCreateFunction.class);
	
	/**
	 * Create the datasource configuration for the connectionManager
	 */
	private DataSourceConfiguration createDataSourceConfiguration(
			IActionContext callingAction,
			ConnectionManagerI connManager) throws EngineExceptionI {

		final DataSourceConfiguration config = new DataSourceConfiguration();

		try {

			String jdbcDriver = null;

			jdbcDriver = connManager.getConnectionParameter(callingAction, "JDBC.DRIVER");

			final String moduleName = connManager.getConnectionParameter(callingAction, "JDBC.MODULE");
			config.jdbcParameters().moduleName(moduleName);

			if (jdbcDriver == null) {
				throw new EngineExceptionI(Messages.getString("JDBCConnectionContainerI.5"));
			}

			config.jdbcParameters().driver(jdbcDriver);

			config.jdbcParameters().username(connManager.getConnectionParameter(callingAction, "JDBC.USER"));

			// The untransformed value is read first so that a value beginning with %ext{ reaches
			// decryptString as is; any other value is re-read through getConnectionParameter.
			String encryptedPassword = connManager.getConnectionParameterWithoutTransfo("JDBC.PASSWORD");
			String pass = null;
			if (encryptedPassword != null && encryptedPassword.startsWith("%ext{")) {
				// Password is already linked to %ext function
			} else {
				// password use %decrypt function or a simple value
				encryptedPassword = connManager.getConnectionParameter(callingAction, "JDBC.PASSWORD");
			}
			// A missing password stays null instead of being decrypted.
			if(encryptedPassword!=null) {
				pass = callingAction.decryptString(encryptedPassword);
			}
			config.jdbcParameters().password(pass);

			int sqlConnectionTimeout;
			try {
				// Integer.valueOf throws NumberFormatException on a null or non-numeric value,
				// which selects the global default; an EngineExceptionI from the parameter lookup
				// is rethrown untouched.
				sqlConnectionTimeout = Integer.valueOf(connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_TIMEOUT"));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_TIMEOUT not found, using default value");
				sqlConnectionTimeout = Global.DEFAULT_JDBC_CONN_TIMEOUT;
			}
			// Set up timeout. JDBC Drivers needs timeout in milliseconds, convert the seconds stored in the RDBMS Contact
			config.jdbcParameters().connectionTimeout(sqlConnectionTimeout * 1000);

			// Each pool setting below follows one pattern: a missing or non-integer value is
			// logged at trace level and left unset, so the configuration keeps its own default.
			try {
				config.jdbcParameters().maximumPoolSize(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_MAX_SIZE")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_MAX_SIZE not found, using default value");
			}
			try {
				config.jdbcParameters().idleTimeout(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_IDLE_TIMEOUT")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_IDLE_TIMEOUT not found, using default value");
			}
			try {
				config.jdbcParameters().maxLifetime(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_MAX_LIFETIME")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_MAX_LIFETIME not found, using default value");
			}
			
			try {
				config.jdbcParameters().minimumIdle(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_MIN_IDLE")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_MIN_IDLE not found, using default value");
			}
			try {
				config.jdbcParameters().validationTimeout(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_VALIDATION_TIMEOUT")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_VALIDATION_TIMEOUT not found, using default value");
			}
			try {
				config.jdbcParameters().keepAliveTime(Integer.parseInt(
						connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_KEEP_ALIVE")));
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_KEEP_ALIVE not found, using default value");
			}

			try {
				// Boolean.valueOf yields true only for a case-insensitive "true", so a value such
				// as "yes" disables the pool; a null value leaves the pool setting untouched.
				String pval = connManager.getConnectionParameter(callingAction, "JDBC.CONNECTION_POOL_ENABLED");
				if(pval != null) {
					config.enablePool(Boolean.valueOf(pval));
				}
			} catch (EngineExceptionI e) {
				throw e;
			} catch (Exception e) {
				if (logger.isTraceEnabled()) logger.trace("JDBC.CONNECTION_POOL_ENABLED not found, using default value");
			}

			final String jdbcUrl = connManager.getConnectionParameter(callingAction, "JDBC.URL");

			if (jdbcUrl == null) {
				throw new EngineExceptionI(Messages.getString("JDBCConnectionContainerI.4"));
			}

			config.jdbcParameters().url(jdbcUrl);
			// Scans every parameter name. JDBC.PROPERTY.x becomes driver property x, and
			// JDBC.CONNECTION_INIT_SQLS with an optional .n suffix becomes init statement number
			// n.
			final Iterator<String> it = connManager.getParameterListIterator();
			Map<Integer, String> initSqls = new HashMap<Integer, String>();

			if (it != null) {
				while (it.hasNext()) {
					final String key = it.next();
					if (key.startsWith("JDBC.PROPERTY.")) {
						config.jdbcParameters().addProperty(
								key.substring("JDBC.PROPERTY.".length()), connManager.getConnectionParameter(callingAction, key));
					} else if (key.startsWith("JDBC.CONNECTION_INIT_SQLS")) {
						int l = "JDBC.CONNECTION_INIT_SQLS.".length();
						int index = 1;
						// A bare key, or one ending right after the dot, gets index 1, and a later
						// key with the same index overwrites it. A non-numeric suffix makes
						// Integer.valueOf throw, and the outer catch wraps that in
						// EngineExceptionI.
						if (key.length() > l) {
							String currentIndex = key.substring(l);
							index = Integer.valueOf(currentIndex);
						}
						initSqls.put(index, connManager.getConnectionParameter(callingAction, key));
					}
				}
				if (initSqls.size() > 0) {
					final List<String> list = new ArrayList<>();
				
					// Indexes are read as 1 through the map size. Keys .1, .2 and .3 give three
					// statements in that order, while only .1 and .3 give size 2 and the list
					// [sql1, null].
					for (int i = 1; i <= initSqls.size(); i++) {
						list.add(initSqls.get(i));
					}
					config.jdbcParameters().connectionInitSqls(list);
				}
			}
	
			// Autocommit is forced on regardless of parameters, so JdbcRuntimeConnection.close
			// skips commit and rollback unless a caller turns autocommit off on the connection.
			config.jdbcParameters().autocommit(true);
			
			return config;
			
		} catch (final EngineExceptionI e) {
			throw e;
		} catch (final Exception e) {
			// Any other exception, checked or runtime, is wrapped, while EngineExceptionI passes
			// through above unwrapped.
			throw new EngineExceptionI(e);
		}
	}

	@Override
	public JdbcRuntimeConnection apply(String t) {
		// A new wrapper is made per call, and each one asks DataSourceManager for the data source
		// of the same configuration.
		return new JdbcRuntimeConnection(dataSourceConfiguration);
	}


}
