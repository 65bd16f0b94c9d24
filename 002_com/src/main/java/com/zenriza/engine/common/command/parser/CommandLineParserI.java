/*
 * Keeps command models in the order they are added and runs a line with the first model whose
 * match of the line's tokens gives a non-null instance, handing that instance to the model's
 * executor.
 */
package com.zenriza.engine.common.command.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands defined by a model ({@link CommandI}): runs a command line with the first command it follows.
 */
public class CommandLineParserI {

	private final List<CommandI> lstCommands = new ArrayList<>();

	public void AddCommand(CommandI command) {
		lstCommands.add(command);
	}

	public List<CommandI> getLstCommands() {
		return lstCommands;
	}

	/**
	 * Both names are trimmed, so spaces around either side don't prevent a match.
	 */
	public CommandI getCommandNamed(String name) {
		for (CommandI command : lstCommands)
			if (command.getCommandName().trim().equals(name.trim()))
				return command;
		return null;
	}

	public void executeCommandLine(String line) throws Exception {
		List<String> tokens = CommandLineParser.tokenize(line);
		// The order of AddCommand calls decides which model runs when several match the same line.
		for (CommandI command : lstCommands) {
			CommandInstanceI instance = command.match(tokens);
			if (instance != null) {
				command.getExecutor().execute(instance);
				return;
			}
		}
		// Reached only when no model matched; the message is the bundle text with the line filled
		// in.
		throw new CommandParserExceptionI(String.format(Messages.getString("CommandLineParserI.0"), line));
	}
}
