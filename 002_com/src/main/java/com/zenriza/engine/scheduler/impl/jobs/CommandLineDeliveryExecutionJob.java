/*
 * Quartz job that turns the parameters of the firing schedule into a delivery executor
 * configuration. It starts the delivery through the command-line executor with launch mode
 * SCHEDULER and logs the session id that comes back.
 */
package com.zenriza.engine.scheduler.impl.jobs;

import com.zenriza.engine.core.delivery.IDeliveryExecutor;
import com.zenriza.engine.core.delivery.impl.DeliveryCommandLineExecutor;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs a scheduled delivery in its own process (the StartDelivery command line).
 */
public class CommandLineDeliveryExecutionJob implements Job {
	private static final Logger logger = LogManager.getLogger(CommandLineDeliveryExecutionJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Shares scheduleParameters with RemoteDeliveryExecutionJob. The per-trigger parameters
		// come first, and the job-level deliveryName is used only when they give none.
		Map<String, Object> schedule = RemoteDeliveryExecutionJob.scheduleParameters(context);
		String deliveryName = (String) schedule.get("deliveryName");
		try {
			IDeliveryExecutor.IConfiguration conf = IDeliveryExecutor.createConfiguration();
			conf.setDeliveryName(deliveryName);
			conf.setConfiguration((String) schedule.get("configuration"));
			conf.setSessionName((String) schedule.get("sessName"));
			conf.setLaunchMode("SCHEDULER");
			// Variables are copied only when the value is a Map. Keys and non-null values become
			// strings through String.valueOf, so {count=3} adds variable "count" with value "3";
			// null values stay null.
			if (schedule.get("variables") instanceof Map<?, ?> variables) {
				variables.forEach((k, v) -> conf.addVariable(String.valueOf(k), v == null ? null : String.valueOf(v)));
			}
			IDeliveryExecutor.IResponse response = new DeliveryCommandLineExecutor().execute(conf);
			logger.info("Schedule {}: delivery {} started, session {}", context.getTrigger().getKey().getName(), deliveryName, response.getSessionId());
		} catch (Exception e) {
			// Any failure, including a failed cast of a schedule value, is wrapped so that Quartz
			// sees the job as failed, with the delivery name in the message.
			throw new JobExecutionException("Failed to execute the scheduled delivery " + deliveryName, e);
		}
	}
}
