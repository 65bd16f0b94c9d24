/*
 * Supplies JDBC connections to Quartz from a Hikari-backed pool. The pool is built on the first
 * getConnection call from the values given to the setters. Until then getDataSource returns null,
 * and shutdown expects the pool to exist.
 */
package com.zenriza.engine.scheduler;

import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.drarara.xdi.runtime.connection.jdbc.HikariDataSourceImpl;
import com.drarara.xdi.runtime.connection.jdbc.JdbcParameters;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.quartz.utils.ConnectionProvider;

/**
 * Connection provider implementation for Quartz
 */
@SuppressWarnings("deprecation")
public class XdiQuartzConnectionProvider implements ConnectionProvider {

	/** Datasource from Hikari CP */
	private HikariDataSourceImpl datasource;

	/** Drivername */
	private String driver;

	/** Datasource URL */
	private String url;

	/** DB username */
	private String user;

	/** DB password */
	private String password;

	/** Maximum connections */
	private String maxConnections;

	/** Validation query */
	private String validationQuery;
	
	/** JDBC Module name */
	private String module;

	@Override
	public Connection getConnection() throws SQLException {
		if(datasource == null) {
			try {
				// The module's class loader is set as the thread's context loader while the pool
				// is built. The finally block restores the caller's loader even when building
				// fails.
				final ClassLoader current = Thread.currentThread().getContextClassLoader();
				final ClassLoader moduleClassLoader = ClassLoaderServiceProvider.instance().getClassLoader(module);
				Thread.currentThread().setContextClassLoader(moduleClassLoader);
				try {
					final JdbcParameters jdbcParameters = new JdbcParameters();
					jdbcParameters.driver(driver)
					.moduleName(module)
					.url(url)
					.username(user)
					.password(password)
					.validationQuery(validationQuery);

					// Pool size follows the configured maximum connections
					final int intMaxConnections = Integer.parseInt(maxConnections);
					// The parse above needs a decimal integer string; for example, "10" gives a
					// pool of 10. Null or non-numeric text makes it throw, which surfaces as
					// SQLException with datasource still null, so the next call tries again.
					jdbcParameters.maximumPoolSize(intMaxConnections);        
					datasource = new HikariDataSourceImpl(jdbcParameters);
				} finally {
					Thread.currentThread().setContextClassLoader(current);
				}
				
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}

		return datasource.getConnection();
	}

	@Override
	public void shutdown() throws SQLException {
		// Expects getConnection to have built the pool first.
		datasource.close();
	}

	@Override
	public void initialize() throws SQLException {

	}

	public DataSource getDataSource() {
		return datasource;
	}



	public void setPassword(String password) {
		this.password = password;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setMaxConnections(String maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
	public void setModule(final String module) {
		this.module = module;
	}
}
