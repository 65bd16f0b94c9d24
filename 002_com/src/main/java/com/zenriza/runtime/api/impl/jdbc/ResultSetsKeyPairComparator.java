/*
 * Keeps a left and a right result set, given at construction, for comparison by key; the
 * constructor neither reads nor moves either cursor.
 */
package com.zenriza.runtime.api.impl.jdbc;

import com.zenriza.engine.core.jdbc.IResultSetsKeyPairComparator;

import java.sql.ResultSet;

/**
 * Compares two result sets by their keys.
 */
public class ResultSetsKeyPairComparator implements IResultSetsKeyPairComparator {

	private final ResultSet left;
	private final ResultSet right;

	public ResultSetsKeyPairComparator(ResultSet left, ResultSet right) {
		this.left = left;
		this.right = right;
	}
}
