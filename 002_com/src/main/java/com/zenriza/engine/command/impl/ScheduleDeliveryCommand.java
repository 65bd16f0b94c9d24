/*
 * Turns a parsed "schedule delivery" command line into one scheduling request for a delivery. The
 * parser fills the annotated fields, then execute rejects schedule names starting with CRON, scans
 * the existing schedules for the same name, and checks that the delivery exists. It then builds a
 * single schedule detail (cron, dates, session, configuration, mode) and a parameter map keyed by
 * ParameterType names, and hands both to scheduleDeliv. Each rejection only prints a message to
 * out and schedules nothing.
 */
package com.zenriza.engine.command.impl;

import com.zenriza.engine.common.command.parser.CommandLine;
import com.zenriza.engine.common.command.parser.CommandLineParser;
import com.zenriza.engine.common.command.parser.CommandParameter;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.ParameterType;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;
import com.zenriza.engine.core.common.objects2.IEngineScheduleDetail;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandLine(startWith = "schedule delivery", removeString = "schedule",
		usage = "schedule delivery <delivery> [scheduleName <scheduleName>] [sessionName <sessionName>] [jobName <jobname>] [with command] [on host <hostname>] [port <hostport>] [start <startDate>] [end <endDate>] [var <path> <value>] [var ...] [configuration <configuration>] [logLevel <logLevel>] cron <cronExpression>",
		description = "Schedule a delivery")
public class ScheduleDeliveryCommand implements RuntimeCommand {

	@CommandParameter(name = "delivery", required = true, usage = "Delivery name")
	public String delivery;

	@CommandParameter(name = "scheduleName", valueSample = "scheduleName", usage = "Schedule name")
	public String scheduleName;

	@CommandParameter(name = "sessionName", valueSample = "sessionName", usage = "Session name")
	public String sessionName;

	@CommandParameter(name = "with command", usage = "Autonomous Thread")
	public Boolean withCommand;

	@CommandParameter(name = "on host", valueSample = "hostname", usage = "Remote runtime host")
	public String hostName;

	@CommandParameter(name = "port", valueSample = "hostport", usage = "Remote runtime port")
	public String port;

	@CommandParameter(name = "start", valueSample = "startdate", usage = "Start date")
	public String startDate;

	@CommandParameter(name = "end", valueSample = "enddate", usage = "End date, like ...")
	public String endDate;

	/**
	 * Required, and trimmed of surrounding spaces before it is stored in the schedule detail.
	 */
	@CommandParameter(name = "cron", required = true, valueSample = "cronExpression", usage = "Cron expression, like \"0 0 0 * ? *\"")
	public String cron;

	/**
	 * Each var occurrence gives one map with keys "name" and "value". execute merges them into one
	 * map, so a repeated name keeps the last value: var a 1 var a 2 gives a=2.
	 */
	@CommandParameter(name = "var", parameters = { "name", "value" }, usage = "Variable name and value")
	public List<Map<String, String>> vars;

	@CommandParameter(name = "configuration", valueSample = "DEV", usage = "Configuration code")
	public String configuration;

	/**
	 * When null or empty, execute uses the delivery name as the job name.
	 */
	@CommandParameter(name = "jobName", aliases = "with name", usage = "Job Name")
	public String jobName;

	/**
	 * Must be an integer string because execute passes it to Integer.parseInt; a value such as
	 * "debug" throws NumberFormatException.
	 */
	@CommandParameter(name = "logLevel")
	public String logLevel;

	@Override
	public void execute(IEngineClient engineAPI, PrintStream out, Map<String, Object> ctx) throws Exception {
		try {
			Map map = new HashMap();
			map.put("name", delivery);
			boolean alreadyExist = false;
			if (scheduleName != null) {
				// Rejected before any schedule lookup, so no client call is made for such names.
				if (scheduleName.startsWith("CRON")) {
					out.println(Messages.getString("ScheduleDeliveryCommand.0"));
					return;
				}
				// The lookup runs only when a name was given. The match is exact and
				// case-sensitive, and entries without a scheduleName key are skipped.
				List<Map<String, Object>> existingSchedules = engineAPI.getLstSchedules(null);
				for (Map<String, Object> scheduleMap : existingSchedules) {
					if (scheduleMap.containsKey("scheduleName") && scheduleMap.get("scheduleName").equals(scheduleName)) {
						alreadyExist = true;
						break;
					}
				}
			}
			if (alreadyExist) {
				out.println(Messages.getString("ScheduleDeliveryCommand.1")+scheduleName+Messages.getString("ScheduleDeliveryCommand.2"));
			} else {
				// The existence check receives a map holding only the delivery under "name".
				if (engineAPI.existDelivery(map)) {
					// Mode 1 is the default; 2 is used only when the with command flag resolved to
					// true.
					int executionMode = 1;
					if (isWithCommand()) {
						executionMode = 2;
					}

					String hostPort = port;
					// Start and end values must use slashes and a 24-hour clock, as in
					// year/month/day hour:minute:second; a mismatch throws ParseException out of
					// execute.
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

					List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
					IEngineScheduleDetail esd = new EngineScheduleDetail(executionMode);
					esd.setCronExpression(cron.trim());
					esd.setSessionName(sessionName);
					esd.setConfiguration(configuration);
					esd.setScheduleName(scheduleName);
					if (startDate != null) {
						esd.setStartTime(format.parse(startDate));
					}
					if (endDate != null) {
						esd.setEndTime(format.parse(endDate));
					}
					// Converted only after all setters run, so the map carries every value set
					// above; lst below holds just this one entry.
					Map scheduleDetailMap = esd.toMap();

					Map variables = null;
					Map<String, Object> mapParameters = new HashMap<String, Object>();
					// Without var options, scheduleParameters is still sent, but as an empty map
					// with no variables key.
					if (vars != null) {
						variables = new HashMap<String, Object>();
						for (Map<String, String> var : vars) {
							variables.put(var.get("name"), var.get("value"));
						}
						mapParameters.put("variables", variables);
					}
					Map<String, Object> parameters = new HashMap<String, Object>();
					String jobName = this.jobName != null && !this.jobName.isEmpty() ? this.jobName : delivery;
					parameters.put(ParameterType.jobName.name(), jobName);
					parameters.put(ParameterType.scheduleParameters.name(), mapParameters);
					parameters.put(ParameterType.deliveryName.name(), delivery);
					lst.add(scheduleDetailMap);
					parameters.put(ParameterType.listSchedules.name(), lst);
					parameters.put(ParameterType.executionType.name(), executionMode);
					// The port, host and logLevel keys are added only when supplied, so an absent
					// option leaves its key out rather than mapping it to null.
					if (port != null) {
						parameters.put(ParameterType.port.name(), port);
					}
					if (hostName != null) {
						parameters.put(ParameterType.host.name(), hostName);
					}
					if (logLevel != null) {
						parameters.put(ParameterType.logLevel.name(), Integer.parseInt(logLevel));
					}
					engineAPI.scheduleDeliv(parameters);
				} else {
					out.println(Messages.getString("ScheduleDeliveryCommand.3")+delivery+Messages.getString("ScheduleDeliveryCommand.4")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String toString() {
		// scheduleName, sessionName and configuration are not included in this text.
		return "ScheduleDeliveryCommand [delivery=" + delivery + ", jobName=" + jobName + ", withCommand="
				+ withCommand + ", hostName=" + hostName + ", port=" + port + ", startDate=" + startDate + ", endDate="
				+ endDate + ", cron=" + cron + ", vars=" + vars + ", logLevel=" + logLevel + "]";
	}

	/**
	 * Parses a command line read from Messages, prints the result, and runs it with a null client
	 * and null context.
	 */
	public static void main(String args[]) throws Exception {
		CommandLineParser parser = new CommandLineParser();
		Object o = parser.parse(Messages.getString("ScheduleDeliveryCommand.5"));
		System.out.println(o);
		if (o instanceof RuntimeCommand) {
			((RuntimeCommand) o).execute(null, System.out, null);
		}
	}

	/**
	 * A null flag, meaning the option was never given, counts as false.
	 */
	private boolean isWithCommand() {
		if (withCommand != null && withCommand) {
			return true;
		}
		return false;
	}
}
