/*
 * Holds a scheduler entry as a key-value map through AbstractDataExchange, so toMap() and the map
 * constructor round-trip the same keys. Each setter stores one key and each getter reads it back
 * with the base conversions. Setting a null object value removes the key, so the getter then
 * returns null. The int getters (executionType, repeatCount, repeatInterval) return 0 when their
 * key is absent. The lastExecution, host, port and parameters keys have setters but no getters, so
 * readers see them only through toMap().
 */
package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * A schedule of the scheduler, kept under the keys of its map form. The
 * execution type is 1 for a run in the runtime, 2 for a run by command line.
 */
public class EngineScheduleDetail extends AbstractDataExchange implements IEngineScheduleDetail {

	/**
	 * Stores the execution type at once, so toMap() carries it even when nothing else is set.
	 */
	public EngineScheduleDetail(int executionType) {
		setExecutionType(executionType);
	}

	public EngineScheduleDetail(Map<String, Object> map) {
		super(map);
	}

	/**
	 * Unlike RemoteSessionInfo.parse, a null map gives an empty detail rather than null, because
	 * the base constructor skips a null map.
	 */
	public static EngineScheduleDetail getEngineScheduleDetail(Map<String, Object> map) {
		return new EngineScheduleDetail(map);
	}

	public String getScheduleName() { return string("scheduleName"); }
	public void setScheduleName(String scheduleName) { put("scheduleName", scheduleName); }
	public String getTriggerName() { return string("triggerName"); }
	public void setTriggerName(String triggerName) { put("triggerName", triggerName); }
	public String getTriggerState() { return string("triggerState"); }
	public void setTriggerState(String triggerState) { put("triggerState", triggerState); }
	public String getJobName() { return string("jobName"); }
	public void setJobName(String jobName) { put("jobName", jobName); }
	public String getDeliveryName() { return string("deliveryName"); }
	public void setDeliveryName(String deliveryName) { put("deliveryName", deliveryName); }
	public String getSessionName() { return string("sessionName"); }
	public void setSessionName(String sessionName) { put("sessionName", sessionName); }
	public String getConfiguration() { return string("configuration"); }
	public void setConfiguration(String configuration) { put("configuration", configuration); }
	/**
	 * Returns 0 when the key is absent, which is neither of the two types the class comment names.
	 * A numeric string is trimmed and parsed, and a non-numeric one throws NumberFormatException.
	 */
	public int getExecutionType() { return integer("executionType", 0); }
	public void setExecutionType(int executionType) { put("executionType", executionType); }
	public String getCronExpression() { return string("cronExpression"); }
	public void setCronExpression(String cronExpression) { put("cronExpression", cronExpression); }
	public Date getStartTime() { return date("startTime"); }
	public void setStartTime(Date startTime) { put("startTime", startTime); }
	public Date getEndTime() { return date("endTime"); }
	public void setEndTime(Date endTime) { put("endTime", endTime); }
	public void setLastExecution(Date lastExecution) { put("lastExecution", lastExecution); }
	public Date getNextExecution() { return date("nextExecution"); }
	public void setNextExecution(Date nextExecution) { put("nextExecution", nextExecution); }
	/**
	 * A count that came back from JSON as a Long or Double is narrowed with intValue(), so 3.0
	 * reads as 3.
	 */
	public int getRepeatCount() { return integer("repeatCount", 0); }
	public void setRepeatCount(int repeatCount) { put("repeatCount", repeatCount); }
	public int getRepeatInterval() { return integer("repeatInterval", 0); }
	public void setRepeatInterval(int repeatInterval) { put("repeatInterval", repeatInterval); }
	public void setHost(String host) { put("host", host); }
	public void setPort(Integer port) { put("port", port); }
	public String getLogLevel() { return string("logLevel"); }
	public void setLogLevel(String logLevel) { put("logLevel", logLevel); }
	/**
	 * Kept as text, the same form CommonUtils.transformPurgeMap parses for its size and unit
	 * rules.
	 */
	public String getPurgeSize() { return string("purgeSize"); }
	public void setPurgeSize(String purgeSize) { put("purgeSize", purgeSize); }
	public String getPurgeUnit() { return string("purgeUnit"); }
	public void setPurgeUnit(String purgeUnit) { put("purgeUnit", purgeUnit); }
	/**
	 * Stores the given map object itself. toMap() copies only the top level, so later changes to
	 * that map show through in the copy.
	 */
	public void setMapParameters(Map<String, Object> parameters) { put("parameters", parameters); }
}
