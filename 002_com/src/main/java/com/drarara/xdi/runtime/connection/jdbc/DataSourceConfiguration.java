package com.drarara.xdi.runtime.connection.jdbc;

/**
 * A JDBC data source to get from the {@link DataSourceManager}: its parameters,
 * pooled (the default) or not.
 */
public class DataSourceConfiguration {
	private final JdbcParameters jdbcParameters = new JdbcParameters();
	boolean pool = true;

	public DataSourceConfiguration enablePool(boolean pool) {
		this.pool = pool;
		return this;
	}

	public JdbcParameters jdbcParameters() {
		return jdbcParameters;
	}
}
