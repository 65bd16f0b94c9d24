package com.zenriza.engine.common.command.parser;

/**
 * The parameter values of a command line, by their position in the command model (null when not given).
 */
public class CommandInstanceI {

	private final String[] values;

	CommandInstanceI(String[] values) {
		this.values = values;
	}

	public String getParameterValue(int index) {
		return index >= 0 && index < values.length ? values[index] : null;
	}
}
