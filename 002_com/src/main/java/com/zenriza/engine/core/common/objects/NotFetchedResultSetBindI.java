package com.zenriza.engine.core.common.objects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows a source action hands to the actions bound to it: each consumer
 * (by its action id) opens, reads and closes its result set. The parameters
 * tell the consumers how to read it (SQL_FETCH_SIZE, SELECT_TXT_CODE,
 * GET_DATE_AS_TIMESTAMP).
 */
public abstract class NotFetchedResultSetBindI {

	protected final Map<String, String> parameters = new HashMap<>();

	public abstract ResultSet initResultSet(String id) throws SQLException;

	public abstract ResultSet getResultSet(String id) throws SQLException;

	public abstract void closeResultSet(String id) throws SQLException;

	public String getStringParameter(String name) {
		return parameters.get(name);
	}

	/** @throws NumberFormatException when the parameter is not set or not a number */
	public int getIntegerParameter(String name) {
		return Integer.parseInt(getStringParameter(name));
	}
}
