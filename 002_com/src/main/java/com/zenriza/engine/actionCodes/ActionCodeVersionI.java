package com.zenriza.engine.actionCodes;

/**
 * Version of the action codes of the runtime, read by the engine API's
 * getVersion() (the class is loaded by name).
 */
public class ActionCodeVersionI {

	private static final String VERSION = "1.0.0";

	public String getVersion() {
		return VERSION;
	}
}
