/*
 * Removes a schedule's job trigger. The given name is first resolved to a trigger name through
 * EngineSchedulerI.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.scheduler.EngineSchedulerI;

import java.io.PrintStream;
import java.util.Map;

@CommandLine(startWith = "remove schedule", removeString="remove",usage="remove schedule <name>",description="Remove a schedule")
public class RemoveScheduleCommand implements RuntimeCommand {
	
    @CommandParameter(name="schedule", valueSample="scheduleName", usage="Schedule name")
    public String name;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String,Object> ctx) throws Exception {
		try {
			String triggerName=EngineSchedulerI.getTriggerNameFromScheduleOrTriggerName(engineAPI, name);
			// When the lookup returns null, the name exactly as typed is passed to
			// removeJobTrigger.
			engineAPI.removeJobTrigger((triggerName!=null)?triggerName:name);
		}
		catch(Exception e) {
			throw e;
		}
		
	}

}
