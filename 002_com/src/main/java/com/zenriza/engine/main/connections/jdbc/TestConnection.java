/*
 * Checks that a database is reachable by opening and at once closing one connection through a
 * non-pooled data source built from the given settings. A driver class that cannot be loaded
 * becomes a ClassNotFoundException whose message names the driver and module.
 */
package com.zenriza.engine.main.connections.jdbc;

import com.drarara.xdi.runtime.connection.jdbc.DataSourceConfiguration;
import com.drarara.xdi.runtime.connection.jdbc.DataSourceManager;

import java.sql.Connection;

public class TestConnection {

	public static void testConnection(String driver, String url, String user, String password,
			String moduleName) throws Exception {
		DataSourceConfiguration config = new DataSourceConfiguration().enablePool(false);
		config.jdbcParameters()
		.driver(driver)
		.url(url)
		.moduleName(moduleName)
		.username(user)
		.password(password);
		
		try {
			Connection conn = DataSourceManager.instance().getDataSource(config).getConnection();
			conn.close();
		} catch(Exception ex) {
			// Only a ClassNotFoundException that is the direct cause is translated; every other
			// failure is rethrown unchanged.
			if(ex.getCause() instanceof ClassNotFoundException) {
				throw new ClassNotFoundException(String.format(
						Messages.getString("TestConnection.0"),
						driver,moduleName),ex);
			} else {
				throw ex;
			}
		}
	}
}
