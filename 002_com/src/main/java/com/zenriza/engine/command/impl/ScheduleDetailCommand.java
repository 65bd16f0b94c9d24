/*
 * Shows a schedule's trigger detail. The given name is resolved to a trigger name, the detail from
 * getTriggerDetail is wrapped in EngineScheduleDetail, and its text form is written either to the
 * output stream or to a file.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;
import com.zenriza.engine.scheduler.EngineSchedulerI;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

@CommandLine(startWith = "get schedule detail", removeString = "get schedule",
		usage = "get schedule detail <name> [to < file>]", description = "Get detail of a schedule")
public class ScheduleDetailCommand implements RuntimeCommand {

	@CommandParameter(name = "detail", valueSample = "scheduleName", usage = "Schedule name")
	public String name;

	@CommandParameter(name = "file", valueSample = "file", usage = "file")
	public String file;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {

		// Without a name, only a message is printed and the engine is not contacted.
		if (name == null) {
			out.println(Messages.getString("ScheduleDetailCommand.0"));
		} else {
			String triggerName = EngineSchedulerI.getTriggerNameFromScheduleOrTriggerName(engineAPI, name);
			out.println(Messages.getString("ScheduleDetailCommand.1") + triggerName);
			FileOutputStream fos = null;
			try {
				IEngineScheduleDetail esd = new EngineScheduleDetail(engineAPI.getTriggerDetail(triggerName));
				try {
					// If the file cannot be opened, file is reset to null, so the detail goes to
					// the output stream instead of failing.
					if (file != null) {
						fos = new FileOutputStream(file);
					}
				} catch (Exception e) {
					file = null;
				}
				if (file == null) {
					out.println(esd.toString());
				} else {
					// Appends the platform line separator and encodes with the platform default
					// charset.
					fos.write((esd.toString() + System.getProperty("line.separator")).getBytes());
				}
				if (file != null) {
					out.println(Messages.getString("ScheduleDetailCommand.2") + file);
				}
			} finally {
				// The stream is closed whether or not the detail was written.
				if (fos != null) {
					fos.close();
				}
			}

		}

	}

}
