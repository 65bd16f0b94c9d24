/*
 * Contract for each command: execute receives the engine client, an output stream and a context
 * map that may be null.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.Map;

public interface RuntimeCommand {
	public void execute(IEngineClient engineAPI,PrintStream out,Map<String,Object> ctx) throws Exception;
}
