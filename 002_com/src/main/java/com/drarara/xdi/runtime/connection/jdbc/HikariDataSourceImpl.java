package com.drarara.xdi.runtime.connection.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.util.DriverDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * A HikariCP pool over the JDBC driver of the parameters. The driver is loaded
 * from the context class loader of the calling thread (the class loader of its
 * module).
 */
public class HikariDataSourceImpl extends HikariDataSource {

	public HikariDataSourceImpl(JdbcParameters p) {
		super(config(p));
	}

	private static HikariConfig config(JdbcParameters p) {
		HikariConfig c = new HikariConfig();
		c.setDataSource(driverDataSource(p));
		c.setAutoCommit(p.autocommit);
		c.setConnectionTestQuery(p.validationQuery);
		if (p.maximumPoolSize != null)
			c.setMaximumPoolSize(p.maximumPoolSize);
		if (p.minimumIdle != null)
			c.setMinimumIdle(p.minimumIdle);
		if (p.connectionTimeout != null)
			c.setConnectionTimeout(p.connectionTimeout);
		if (p.idleTimeout != null)
			c.setIdleTimeout(p.idleTimeout);
		if (p.maxLifetime != null)
			c.setMaxLifetime(p.maxLifetime);
		if (p.validationTimeout != null)
			c.setValidationTimeout(p.validationTimeout);
		if (p.keepAliveTime != null)
			c.setKeepaliveTime(p.keepAliveTime);
		return c;
	}

	/** A data source without pool that opens connections with the driver and runs the init statements on them. */
	static DataSource driverDataSource(JdbcParameters p) {
		DataSource driver = new DriverDataSource(p.url, p.driver, p.properties, p.username, p.password);
		if (p.connectionInitSqls.isEmpty())
			return driver;
		return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
			Object result;
			try {
				result = method.invoke(driver, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof Connection conn) {
				try {
					for (String sql : p.connectionInitSqls) {
						try (Statement st = conn.createStatement()) {
							st.execute(sql);
						}
					}
				} catch (Throwable t) {
					try {
						conn.close();
					} catch (Throwable s) {
						t.addSuppressed(s);
					}
					throw t;
				}
			}
			return result;
		});
	}
}
