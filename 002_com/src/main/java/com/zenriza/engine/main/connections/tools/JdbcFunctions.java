/*
 * Static helpers, never instantiated, for opening a JDBC connection outside any pool. rapidConnect
 * builds a non-pooled configuration from explicit driver, URL, user and password. Driver and URL
 * are required, and the caller owns and must close the returned connection.
 */
package com.zenriza.engine.main.connections.tools;

import com.zenriza.engine.Global;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceConfiguration;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceManager;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcFunctions {
	

	private JdbcFunctions() {

	}
	
	private static final Logger LOGGER = LogManager.getLogger(JdbcFunctions.class);
	
	/**
	 * Creates a connection without using a connection pool
	 */
	public static Connection rapidConnect(String jdbcDriver,String jdbcUrl,String jdbcUser,String jdbcPassword,String encodedPasword,String moduleName) throws EngineExceptionI {
		Connection conn = null;
		final DataSourceConfiguration configuration = new DataSourceConfiguration().enablePool(false);
		try {

			if (jdbcDriver == null) {
				throw new EngineExceptionI(Messages.getString("JdbcFunctions.3"));
			}

			configuration.jdbcParameters().driver(jdbcDriver);
			
			configuration.jdbcParameters().username(jdbcUser);

			final String userLogRdbmsEncryptedPassword = encodedPasword;
			
			// An explicit password wins. Only when it is null is the encoded one converted through
			// Global.engineServer; if that fails, a warning is logged and the password stays null,
			// so the connection attempt proceeds without one.
			if(jdbcPassword == null && userLogRdbmsEncryptedPassword!=null) {
				try {
					Global.engineServer.getIsSemaphore(Messages.getString("JdbcFunctions.4"));
					jdbcPassword = Global.engineServer.getStringAsciiInfo(userLogRdbmsEncryptedPassword);
				} catch (Exception e) {
					LOGGER.warn("unexpected",e);
				}
			}
			
			configuration.jdbcParameters().password(jdbcPassword);
		
			configuration.jdbcParameters().moduleName(moduleName);
			
			if (jdbcUrl == null) {
				throw new EngineExceptionI(Messages.getString("JdbcFunctions.5"));
			}

			configuration.jdbcParameters().url(jdbcUrl);
			
			conn = DataSourceManager.instance().getDataSource(configuration).getConnection();

			return conn;
		} catch (Exception e) {
			// The EngineExceptionI raised above for a missing driver or URL is also caught here
			// and wrapped in another EngineExceptionI.
			throw new EngineExceptionI(e);
		}

	}

}
