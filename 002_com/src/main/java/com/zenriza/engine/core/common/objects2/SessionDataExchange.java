/*
 * Implements ISessionDataExchange by storing each property under one key of AbstractDataExchange's
 * map. A session built from a map read back from a log or from JSON therefore answers the same
 * getters. Setters store values as given, and a null removes the key. Getters convert on read, so
 * dates may arrive as milliseconds and numbers as any Number. getSessionMap turns a keyed
 * collection of sessions into plain maps.
 */
package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of a session, kept under the keys of its map form.
 */
public class SessionDataExchange extends AbstractDataExchange implements ISessionDataExchange {

	/** Execution mode of the sessions run by a process of their own. */
	private static final String AUTONOMOUS = "AUTONOMOUS";

	/**
	 * An empty session: each int getter returns its default until a value is set.
	 */
	public SessionDataExchange() {
	}

	public SessionDataExchange(Map<String, Object> map) {
		super(map);
	}

	/**
	 * The TreeMap orders the result by key. A null input gives an empty map, and entries whose
	 * session is null are left out, so {b=s1, a=null} gives {b=s1.toMap()}.
	 */
	public static Map<String, Map<String, Object>> getSessionMap(Map<String, ISessionDataExchange> sessions) {
		Map<String, Map<String, Object>> result = new TreeMap<>();
		if (sessions != null)
			for (Map.Entry<String, ISessionDataExchange> e : sessions.entrySet())
				if (e.getValue() != null)
					result.put(e.getKey(), e.getValue().toMap());
		return result;
	}

	public String getId() { return string("id"); }
	public void setId(String id) { put("id", id); }
	public String getName() { return string("name"); }
	public void setName(String name) { put("name", name); }
	/**
	 * Defaults to 1, not 0, so a session read without an iter key reports iteration 1.
	 */
	public int getIter() { return integer("iter", 1); }
	public void setIter(int iter) { put("iter", iter); }
	/**
	 * Returns 0 when absent. A stored string such as " 3 " is trimmed and parsed to 3; non-numeric
	 * text throws NumberFormatException.
	 */
	public int getStatus() { return integer("status", 0); }
	public void setStatus(int status) { put("status", status); }
	public String getMessage() { return string("message"); }
	public void setMessage(String message) { put("message", message); }
	/**
	 * A date stored as a long of milliseconds, or as its decimal text, becomes a Date here; the
	 * stored value itself is not replaced.
	 */
	public Date getBeginDate() { return date("beginDate"); }
	public void setBeginDate(Date beginDate) { put("beginDate", beginDate); }
	public Date getEndDate() { return date("endDate"); }
	public void setEndDate(Date endDate) { put("endDate", endDate); }
	public String getConfiguration() { return string("configuration"); }
	public void setConfiguration(String configuration) { put("configuration", configuration); }
	public String getDeliveryId() { return string("deliveryId"); }
	public void setDeliveryId(String deliveryId) { put("deliveryId", deliveryId); }
	public String getDeliveryName() { return string("deliveryName"); }
	public void setDeliveryName(String deliveryName) { put("deliveryName", deliveryName); }
	public String getProcessId() { return string("processId"); }
	public void setProcessId(String processId) { put("processId", processId); }
	public String getVersion() { return string("version"); }
	public void setVersion(String version) { put("version", version); }
	public String getEngineHost() { return string("engineHost"); }
	public void setEngineHost(String engineHost) { put("engineHost", engineHost); }
	/**
	 * Returns null when no port is stored; a Long 8080 that came through JSON comes back as
	 * Integer 8080.
	 */
	public Integer getEnginePort() { return integer("enginePort"); }
	public void setEnginePort(Integer enginePort) { put("enginePort", enginePort); }
	public String getGuestHost() { return string("guestHost"); }
	public void setGuestHost(String guestHost) { put("guestHost", guestHost); }
	public String getExecutionMode() { return string("executionMode"); }
	public void setExecutionMode(String executionMode) { put("executionMode", executionMode); }
	public String getLaunchMode() { return string("launchMode"); }
	public void setLaunchMode(String launchMode) { put("launchMode", launchMode); }
	public void setLaunchUser(String launchUser) { put("launchUser", launchUser); }
	public String getParentSessionId() { return string("parentSessionId"); }
	public void setParentSessionId(String parentSessionId) { put("parentSessionId", parentSessionId); }
	/**
	 * Returns 0 when no parent iteration is stored.
	 */
	public int getParentSessionIter() { return integer("parentSessionIter", 0); }
	public void setParentSessionIter(int parentSessionIter) { put("parentSessionIter", parentSessionIter); }
	public String getFailureCauseActionId() { return string("failureCauseActionId"); }
	public void setFailureCauseActionId(String actionId) { put("failureCauseActionId", actionId); }
	public String getLogName() { return string("logName"); }
	public void setLogName(String logName) { put("logName", logName); }
	public void setLogClassName(String logClassName) { put("logClassName", logClassName); }
	public void setLogType(String logType) { put("logType", logType); }

	/**
	 * True only when the stored execution mode is exactly AUTONOMOUS, case included; a null or any
	 * other mode gives false.
	 */
	public boolean isStartByCommand() {
		return AUTONOMOUS.equals(getExecutionMode());
	}
}
