package com.zenriza.engine.core.common;

/**
 * Version of the common part of the runtime (the client API).
 */
public class CommonVersion {

	private static final String VERSION = "1.0.0";

	public static String getVersion() {
		return VERSION;
	}
}
