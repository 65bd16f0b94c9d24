package com.zenriza.engine.core.jdbc;

import java.sql.PreparedStatement;

/**
 * Prepared statement whose added rows are read as a result set.
 */
public interface IPreparedStatementToResultSet extends PreparedStatement {
}
