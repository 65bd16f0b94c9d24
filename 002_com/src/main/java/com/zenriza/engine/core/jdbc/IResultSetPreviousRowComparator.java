package com.zenriza.engine.core.jdbc;

/**
 * Compares each row of a result set with the previous one.
 */
public interface IResultSetPreviousRowComparator {
}
