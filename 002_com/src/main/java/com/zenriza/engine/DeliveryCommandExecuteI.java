/*
 * Holds a syntax-error message constant; each new instance calls comExecDelivery from its
 * constructor.
 */
package com.zenriza.engine;

public class DeliveryCommandExecuteI {

	public final static String MSG_SYNTAX_ERROR = "Syntax error";

	public DeliveryCommandExecuteI() {
		comExecDelivery();
	}

	public void executeCommand(String args) {
	}

	void comExecDelivery() {
	}
}
