package com.zenriza.engine.core.common;

/**
 * Keys of the parameter maps exchanged with the engine client.
 */
public enum ParameterType {
	driver, url, user, password, moduleName, deliveryName, configuration, connectionName, lastAccessTime, lastAccessMethod,
	jobName, scheduleParameters, listSchedules, host, port, executionType, logLevel
}
