/*
 * Quartz job that builds a delivery's execution parameters from the firing schedule. It calls
 * executeDelivery either on the in-process LOCAL client or on a remote engine client, then logs
 * the returned session id. CommandLineDeliveryExecutionJob also uses scheduleParameters.
 */
package com.zenriza.engine.scheduler.impl.jobs;

import com.drarara.xdi.engine.common.EngineFactory;
import com.zenriza.engine.Global;
import com.zenriza.engine.LocalService;
import com.zenriza.engine.core.IEngineClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs a scheduled delivery in memory, on this runtime or on the runtime given
 * by the httpHost/httpPort of the schedule, through the client API.
 */
public class RemoteDeliveryExecutionJob implements Job {
	private static final Logger logger = LogManager.getLogger(RemoteDeliveryExecutionJob.class);
	/**
	 * A single LocalService for the class, shared with the other jobs of the package, such as
	 * PurgeLogJob.
	 */
	static final LocalService LOCAL = new LocalService();

	/**
	 * The parameters of the schedule that fired (kept in the job data under the
	 * trigger name), with the delivery name.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> scheduleParameters(JobExecutionContext context) {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		Map<String, Object> parameters = new HashMap<>();
		// The job data holds one entry per trigger, keyed by the trigger name. A missing or
		// non-map entry leaves the parameters empty.
		Object map = data.get(context.getTrigger().getKey().getName());
		if (map instanceof Map<?, ?>)
			parameters.putAll((Map<String, Object>) map);
		// Falls back to the job's own deliveryName only when the schedule gives none, or gives
		// null.
		if (parameters.get("deliveryName") == null)
			parameters.put("deliveryName", data.getString("deliveryName"));
		return parameters;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Map<String, Object> schedule = scheduleParameters(context);
		String deliveryName = (String) schedule.get("deliveryName");
		try {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("launchMode", "SCHEDULER");
			parameters.put("executionMode", "MEMORY");
			parameters.put("guestHost", Global.getLocalHost().getHostName());
			parameters.put("sessName", schedule.get("sessName"));
			parameters.put("configuration", schedule.get("configuration"));
			parameters.put("logLevel", schedule.get("logLevel"));
			parameters.put("variables", schedule.get("variables"));
			String host = (String) schedule.get("httpHost");
			// The cast expects httpPort to be stored as an Integer. Any other type throws
			// ClassCastException, which is wrapped below.
			Integer port = (Integer) schedule.get("httpPort");
			// The remote client is used as soon as either host or port is set, with the other
			// taking the global default. For example, only httpPort 8080 gives Global.HTTP_HOST on
			// port 8080. With neither set, the delivery runs on this runtime.
			IEngineClient client = host == null && port == null ? LOCAL
					: EngineFactory.getEngine(host != null ? host : Global.HTTP_HOST, port != null ? port : Global.HTTP_PORT, null).getRemoteObject();
			String sessionId = client.executeDelivery(deliveryName, parameters);
			logger.info("Schedule {}: delivery {} started, session {}", context.getTrigger().getKey().getName(), deliveryName, sessionId);
		} catch (Exception e) {
			throw new JobExecutionException("Failed to execute the scheduled delivery " + deliveryName, e);
		}
	}
}
