/*
 * Resumes a schedule's trigger. The schedule name is resolved to a trigger name through
 * EngineSchedulerI and sent to resumeTrigger under the fixed group "Cron Expression".
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.scheduler.EngineSchedulerI;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

@CommandLine(startWith = "resume schedule", removeString = "resume ",
		usage = "resume schedule <name>", description = "Resume a schedule")
public class ResumeScheduleCommand implements RuntimeCommand {

    @CommandParameter(name = "schedule", valueSample = "scheduleName", usage = "Schedule name")
    public String name;

    @Override
    public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {
        try {
            String triggerName = EngineSchedulerI.getTriggerNameFromScheduleOrTriggerName(engineAPI, name);
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The resolved name is sent as returned; unlike removal, there is no fallback to the
            // typed name.
            parameters.put("triggerName", triggerName);
            parameters.put("triggerGroupName", "Cron Expression");
            engineAPI.resumeTrigger(parameters);
        } catch (Exception e) {
            throw e;
        }
    }

}
