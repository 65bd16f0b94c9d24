/*
 * Holds runtime settings as public mutable fields with no logic, so each reader sees whatever
 * value was last assigned. Its one behaviour, getLocalHost, is left to subclasses.
 */
package com.zenriza.engine.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The settings of the runtime that the actions read, copied from the engine
 * configuration at start.
 */
public abstract class RuntimeContext {
	public String comIndyEngineActionCodes;
	public String comIndyEngineRdbms;
	public boolean commandLine;
	/**
	 * An int field reads 0 until it is assigned.
	 */
	public int DEFAULT_BATCH_SIZE;
	public int DEFAULT_FETCH_SIZE;
	public int DEFAULT_JDBC_CONN_TIMEOUT;
	public long DEFAULT_JDBC_RETRY_DELAY;
	public int DEFAULT_JDBC_RETRY_NB;
	public String DELIVERY_EXTENSION;
	public String DELIVERY_FOLDER;
	public String GLOBAL_DATE_FORMAT;
	public String GLOBAL_MAX_DATE;
	public String LOG_DEBUG;
	public String LOG_ERROR;
	public String LOG_INFO;
	public int LOG_LEVEL1;
	public int LOG_LEVEL3;
	public String TECH_OBJECT_END_DELIMITER;
	public String TECH_OBJECT_START_DELIMITER;
	public String TEMPORARY_FOLDER;
	public String VAR_PREFIXE;
	public String VARIABLE_PATH_SEPARATOR;
	public String VARIABLE_PATH_SUFFIXE;
	public String XML_ENGINE_REPOSITORY;

	/**
	 * Each subclass supplies how the local host is found; it throws UnknownHostException when the
	 * host cannot be resolved.
	 */
	public abstract InetAddress getLocalHost() throws UnknownHostException;
}
