package com.zenriza.engine.scheduler.impl.jobs;

import com.zenriza.engine.core.common.CommonUtils;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Purges the session logs by the rules kept in the job data (size, unit,
 * purgeSessionName, purgeStatusList, currentRuntime), as the purge command does.
 */
public class PurgeLogJob implements Job {
	private static final Logger logger = LogManager.getLogger(PurgeLogJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			int purged = RemoteDeliveryExecutionJob.LOCAL
					.purgeLogs(CommonUtils.transformPurgeMap(new HashMap<>(context.getJobDetail().getJobDataMap())));
			logger.info("Purge {}: {}", context.getJobDetail().getKey().getName(), purged);
		} catch (Exception e) {
			throw new JobExecutionException("Failed to purge the session logs", e);
		}
	}
}
