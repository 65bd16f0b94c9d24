/*
 * Defines the state of a session exchanged with clients; SessionDataExchange implements it over a
 * key map. Delivery id, launch user, log class name and log type have setters but no getters here.
 * A caller holding only this interface can therefore read them back only through toMap().
 */
package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * The state of a session, as kept in the logs and sent to the remote clients.
 */
public interface ISessionDataExchange {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	/**
	 * The implementation returns 1 when no iteration is stored.
	 */
	int getIter();

	void setIter(int iter);

	/**
	 * Status as an int code; the implementation returns 0 when none is stored.
	 */
	int getStatus();

	void setStatus(int status);

	String getMessage();

	void setMessage(String message);

	Date getBeginDate();

	void setBeginDate(Date beginDate);

	Date getEndDate();

	void setEndDate(Date endDate);

	String getConfiguration();

	void setConfiguration(String configuration);

	void setDeliveryId(String deliveryId);

	String getDeliveryName();

	void setDeliveryName(String deliveryName);

	String getProcessId();

	void setProcessId(String processId);

	String getVersion();

	void setVersion(String version);

	String getEngineHost();

	void setEngineHost(String engineHost);

	/**
	 * Boxed: the implementation returns null when no port is stored, unlike the int getters, which
	 * fall back to a default.
	 */
	Integer getEnginePort();

	void setEnginePort(Integer enginePort);

	String getGuestHost();

	void setGuestHost(String guestHost);

	String getExecutionMode();

	void setExecutionMode(String executionMode);

	String getLaunchMode();

	void setLaunchMode(String launchMode);

	void setLaunchUser(String launchUser);

	String getParentSessionId();

	void setParentSessionId(String parentSessionId);

	/**
	 * The implementation returns 0 when no parent iteration is stored.
	 */
	int getParentSessionIter();

	void setParentSessionIter(int parentSessionIter);

	String getFailureCauseActionId();

	void setFailureCauseActionId(String actionId);

	String getLogName();

	void setLogName(String logName);

	void setLogClassName(String logClassName);

	void setLogType(String logType);

	/** True when the session runs in a process of its own (started from the command line). */
	boolean isStartByCommand();

	/**
	 * Gives the properties as a map keyed by the implementation's names, such as iter, status and
	 * enginePort.
	 */
	Map<String, Object> toMap();
}
