package com.zenriza.engine.core.jdbc;

/**
 * Processes result sets known by name.
 */
public interface INamedResultSetsProcessor {
}
