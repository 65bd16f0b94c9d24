package com.zenriza.engine.common.command.parser;

/**
 * What a command defined by a model does with the parameter values read from a command line.
 */
public interface ICommandExecutorI {

	void execute(CommandInstanceI commandInstance) throws Exception;
}
