package com.drarara.xdi.runtime.connection.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The parameters of a JDBC data source. The durations are in milliseconds; the
 * pool settings left unset keep the defaults of HikariCP.
 */
public class JdbcParameters {
	String driver;
	String moduleName;
	String url;
	String username;
	String password;
	String validationQuery;
	Integer maximumPoolSize, minimumIdle;
	Long connectionTimeout, idleTimeout, maxLifetime, validationTimeout, keepAliveTime;
	boolean autocommit = true;
	final Properties properties = new Properties();
	List<String> connectionInitSqls = new ArrayList<>();

	public JdbcParameters driver(String driver) {
		this.driver = driver;
		return this;
	}

	public JdbcParameters moduleName(String moduleName) {
		this.moduleName = moduleName;
		return this;
	}

	public JdbcParameters url(String url) {
		this.url = url;
		return this;
	}

	public JdbcParameters username(String username) {
		this.username = username;
		return this;
	}

	public JdbcParameters password(String password) {
		this.password = password;
		return this;
	}

	public JdbcParameters validationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
		return this;
	}

	public JdbcParameters maximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		return this;
	}

	public JdbcParameters minimumIdle(int minimumIdle) {
		this.minimumIdle = minimumIdle;
		return this;
	}

	public JdbcParameters connectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public JdbcParameters idleTimeout(long idleTimeout) {
		this.idleTimeout = idleTimeout;
		return this;
	}

	public JdbcParameters maxLifetime(long maxLifetime) {
		this.maxLifetime = maxLifetime;
		return this;
	}

	public JdbcParameters validationTimeout(long validationTimeout) {
		this.validationTimeout = validationTimeout;
		return this;
	}

	public JdbcParameters keepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
		return this;
	}

	public JdbcParameters autocommit(boolean autocommit) {
		this.autocommit = autocommit;
		return this;
	}

	/** A property given to the driver. */
	public JdbcParameters addProperty(String name, String value) {
		properties.setProperty(name, value);
		return this;
	}

	/** Statements run on each new connection, in order. */
	public JdbcParameters connectionInitSqls(List<String> sqls) {
		this.connectionInitSqls = new ArrayList<>(sqls);
		return this;
	}

	/** The identity of the data source: two equal keys share one pool. */
	String key() {
		return String.join("\u0000", String.valueOf(driver), String.valueOf(moduleName), String.valueOf(url), String.valueOf(username),
				String.valueOf(password), String.valueOf(validationQuery), String.valueOf(maximumPoolSize), String.valueOf(minimumIdle),
				String.valueOf(connectionTimeout), String.valueOf(idleTimeout), String.valueOf(maxLifetime),
				String.valueOf(validationTimeout), String.valueOf(keepAliveTime), String.valueOf(autocommit), properties.toString(),
				connectionInitSqls.toString());
	}
}
