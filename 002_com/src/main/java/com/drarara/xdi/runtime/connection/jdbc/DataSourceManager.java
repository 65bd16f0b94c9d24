package com.drarara.xdi.runtime.connection.jdbc;

import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Gives the data sources of the runtime: one pool per set of parameters, or a
 * data source without pool. The driver is loaded from the module of the
 * parameters.
 */
public class DataSourceManager {

	private static final DataSourceManager INSTANCE = new DataSourceManager();
	private final Map<String, HikariDataSourceImpl> pools = new ConcurrentHashMap<>();

	public static DataSourceManager instance() {
		return INSTANCE;
	}

	/**
	 * @throws IllegalArgumentException when the driver can't be loaded (its cause
	 *                                  is the ClassNotFoundException)
	 */
	public DataSource getDataSource(DataSourceConfiguration configuration) {
		JdbcParameters p = configuration.jdbcParameters();
		ClassLoader cl;
		try {
			cl = ClassLoaderServiceProvider.instance().getClassLoader(p.moduleName);
			Class.forName(p.driver, true, cl);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("The JDBC driver " + p.driver + " cannot be found", e);
		} catch (ClassLoaderServiceProvider.ClassLoaderServiceException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(cl);
		try {
			if (!configuration.pool)
				return HikariDataSourceImpl.driverDataSource(p);
			return pools.computeIfAbsent(p.key(), k -> new HikariDataSourceImpl(p));
		} finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}
}
