package com.zenriza.engine.scheduler.impl;

/**
 * Version of the engine scheduler.
 */
public class EngineSchedulerVersionI {

	private static final String VERSION = "1.0.0";

	public static String getVersion() {
		return VERSION;
	}
}
