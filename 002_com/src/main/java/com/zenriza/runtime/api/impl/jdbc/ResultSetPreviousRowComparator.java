package com.zenriza.runtime.api.impl.jdbc;

import com.zenriza.engine.core.jdbc.IResultSetPreviousRowComparator;

import java.sql.ResultSet;

/**
 * Compares each row of a result set with the previous one.
 */
public class ResultSetPreviousRowComparator implements IResultSetPreviousRowComparator {

	private final ResultSet resultSet;

	public ResultSetPreviousRowComparator(ResultSet resultSet) {
		this.resultSet = resultSet;
	}
}
