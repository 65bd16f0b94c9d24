/*
 * Maps numeric session status codes to their names for display; codes without a case, such as 3,
 * come back as their decimal string.
 */
package com.zenriza.engine.common.monitoring;

/**
 * Names of the session statuses.
 */
public final class EngineStatusGlobalVar {

	private EngineStatusGlobalVar() {
	}

	public static String getStringEngineStatus(int status) {
		switch (status) {
		case -4:
			return "DEAD";
		case -3:
			return "KILLING";
		case -2:
			return "KILLED";
		case -1:
			return "WITH_ERRORS";
		case 0:
			return "NEVER_EXECUTED";
		case 1:
			return "EXECUTED";
		case 2:
			return "RUNNING";
		case 6:
			return "PAUSED";
		case 7:
			return "TO_RESTART";
		case 9:
			return "PREPARING";
		case 10:
			return "PREPARED";
		default:
			// Unknown codes, for example 5, return "5", so the result is never null.
			return String.valueOf(status);
		}
	}
}
