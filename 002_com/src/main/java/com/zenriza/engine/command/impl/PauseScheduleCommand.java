/*
 * Implements "pause schedule <name>": it resolves the given schedule or trigger name to a trigger
 * name and asks the engine client to pause that trigger.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.scheduler.EngineSchedulerI;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Removing only "pause" leaves "schedule <name>", so the "schedule" parameter picks up the name.
 */
@CommandLine(startWith = "pause schedule", removeString = "pause", usage = "pause schedule <name>", description = "Pause a schedule")
public class PauseScheduleCommand implements RuntimeCommand
{
    @CommandParameter(name = "schedule", valueSample = "name", usage = "name")
    public String name;
    
    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception
    {
        try
        {
            // The argument may be either a schedule name or a trigger name; the helper returns the
            // matching trigger name.
            String triggerName = EngineSchedulerI.getTriggerNameFromScheduleOrTriggerName(engineAPI, name);
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("triggerName", triggerName);
            // The trigger group is always "Cron Expression", so only triggers in that group are
            // targeted.
            parameters.put("triggerGroupName", "Cron Expression");
            engineAPI.pauseTrigger(parameters);
        }
        catch (Exception e)
        {
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }
}
