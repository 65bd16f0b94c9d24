package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * A schedule of the scheduler: its trigger (cron expression or start, end and
 * repetitions) and what it runs.
 */
public interface IEngineScheduleDetail {

	String getScheduleName();

	void setScheduleName(String scheduleName);

	String getTriggerName();

	void setJobName(String jobName);

	String getDeliveryName();

	String getSessionName();

	void setSessionName(String sessionName);

	String getConfiguration();

	void setConfiguration(String configuration);

	String getCronExpression();

	void setCronExpression(String cronExpression);

	Date getStartTime();

	void setStartTime(Date startTime);

	Date getEndTime();

	void setEndTime(Date endTime);

	int getRepeatCount();

	int getRepeatInterval();

	void setPurgeSize(String purgeSize);

	void setPurgeUnit(String purgeUnit);

	void setMapParameters(Map<String, Object> parameters);

	Map<String, Object> toMap();
}
