package com.zenriza.engine.common.command.parser;

/**
 * Raised when a command model or a command line can't be read.
 */
public class CommandParserExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandParserExceptionI(String message) {
		super(message);
	}
}
