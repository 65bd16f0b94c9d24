/*
 * Holds filters for a session query and converts them to and from a map with fixed keys. This lets
 * criteria travel as a plain Map and be rebuilt from it.
 */
package com.zenriza.engine.rmi;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionFilterCriteria {
	Date sessBeginDate;
	Date sessEndDate;
	String sessName;
	String sessConfigName;
	List<Integer> lstStatus;
	List<String > lstSession;
	String guestHost;
	public String getGuestHost() {
		return guestHost;
	}

	public void setGuestHost(String guestHost) {
		this.guestHost = guestHost;
	}

	boolean useComplexRegexpForName = false;
	private boolean currentEngine = false;

	/**
	 * Null means not set; toMap then omits the key.
	 */
	Integer nbSessions = null;

	/**
	 * Null when not given, in which case toMap omits them.
	 */
	private Long minDuration;
	private Long maxDuration;


	public Integer getNbSessions() {
		return nbSessions;
	}

	public void setNbSessions(Integer nbSessions) {
		this.nbSessions = nbSessions;
	}


	/**
	 * Absent keys leave their fields null, and a value of the wrong type fails with
	 * ClassCastException. The currentEngine key must be absent or hold a non-null Boolean, because
	 * the value is unboxed into a boolean.
	 */
	public SessionFilterCriteria(Map<String, Object> criteria ) {
		super();
		sessName = (String) criteria.get("filter");
		sessConfigName = (String) criteria.get("config");
		sessEndDate = (Date) criteria.get("endDate");
		sessBeginDate = (Date) criteria.get("beginDate");
		lstStatus = (List<Integer>) criteria.get("statusList");
		lstSession = (List<String>) criteria.get("sessionList");
		setNbSessions((Integer) criteria.get("nbSessions"));
		guestHost = (String) criteria.get("guestHost");
		setCurrentEngine((Boolean) criteria.getOrDefault("currentEngine", false));
		setMinDuration((Long) criteria.get("minDuration"));
		setMaxDuration((Long) criteria.get("maxDuration"));

	}

	public void setMinDuration(Long minDuration) {
		this.minDuration = minDuration;
	}

	/**
	 * Only non-null fields are written, under the constructor's keys, so new
	 * SessionFilterCriteria(c.toMap()) rebuilds them. currentEngine is always written, including
	 * false.
	 */
	public Map<String, Object> toMap() {

		Map<String, Object> map = new HashMap<>();
		if (sessName != null) {
			map.put("filter", sessName);
		}

		if (sessConfigName != null) {
			map.put("config", sessConfigName);
		}

		if (sessEndDate != null) {
			map.put("endDate", sessEndDate);
		}

		if (sessBeginDate != null) {
			map.put("beginDate", sessBeginDate);
		}

		if (lstStatus != null ) {
			map.put("statusList", lstStatus);
		}

		if (lstSession != null ) {
			map.put("sessionList", lstSession);
		}

		if (nbSessions != null) {
			map.put("nbSessions", nbSessions);
		}

		if (guestHost != null) {
			map.put("guestHost", guestHost);
		}
		map.put("currentEngine",currentEngine);

		if (minDuration != null) {
			map.put("minDuration", minDuration);
		}

		if (maxDuration != null) {
			map.put("maxDuration", maxDuration);
		}


		return map;
	}

	/**
	 * Leaves the object filters null and both flags false.
	 */
	public SessionFilterCriteria() {

	}

	/**
	 * Returns the same value as isCurrentEngine, under the get prefix.
	 */
	public boolean getCurrentEngine( ) {
		return isCurrentEngine();
	}

	public void setCurrentEngine( boolean currentEngine) {
		this.currentEngine = currentEngine;
	}

	public boolean isCurrentEngine() {
		return currentEngine;
	}

	public List<Integer> getLstStatus() {
		return lstStatus;
	}

	public void setLstStatus(List<Integer> lstStatus) {
		this.lstStatus = lstStatus;
	}
	public void setLstSession(List<String> lstSession) {
		this.lstSession = lstSession;
	}
	public Date getSessBeginDate() {
		return sessBeginDate;
	}
	public void setSessBeginDate(Date dateDeb) {
		this.sessBeginDate = dateDeb;

	}
	public Date getSessEndDate() {
		return sessEndDate;
	}

	public void setSessEndDate(Date dateFin) {
		this.sessEndDate = dateFin;
	}

	public String getSessName() {
		return sessName;
	}

	public void setSessName(String sessName) {
		this.sessName = sessName;
	}

	public String getSessConfigName() {
		return sessConfigName;
	}

	public void setSessConfigName(String sessConfigName) {
		this.sessConfigName = sessConfigName;
	}

	/**
	 * Returns the list stored by setLstSession or read from the sessionList key.
	 */
	public List<String> getLstSessionId() {
		return lstSession;
	}


	public Long getMinDuration() {
		return minDuration;
	}

	public Long getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(Long maxDuration) {
		this.maxDuration = maxDuration;
	}

}
