package com.zenriza.engine.core.jdbc;

/**
 * Compares two result sets by their keys.
 */
public interface IResultSetsKeyPairComparator {
}
