package com.zenriza.engine.userLog;

/**
 * Versions of the session log database.
 */
public class UpdateDatabase {

	/** The log versions, in order. */
	public enum Version {
		V1700
	}
}
