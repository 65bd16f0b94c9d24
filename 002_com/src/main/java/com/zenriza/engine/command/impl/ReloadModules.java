/*
 * Asks the engine client to reload its runtime modules, then prints a confirmation; the context
 * map is not used.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.core.IEngineClient;

import java.io.PrintStream;
import java.util.Map;

@CommandLine(startWith="reload-modules", removeString="reload-modules",usage="reload-modules",description="Reload the runtime modules")
public class ReloadModules implements RuntimeCommand {

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out,
			Map<String, Object> ctx) throws Exception {
		engineAPI.reloadModules();
		out.println(Messages.getString("ReloadModules.0")); //$NON-NLS-1$
	}

}
