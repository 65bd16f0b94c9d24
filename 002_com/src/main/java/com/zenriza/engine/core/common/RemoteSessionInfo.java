package com.zenriza.engine.core.common;

import com.zenriza.engine.core.common.objects2.AbstractDataExchange;

import java.util.Date;
import java.util.Map;

/**
 * A connection of a remote client to the runtime: its id, the client host, the
 * user, when it started and when it was last used.
 */
public class RemoteSessionInfo extends AbstractDataExchange {

	public RemoteSessionInfo(String remoteSessionId, String clientHost, String user) {
		put("remoteSessionId", remoteSessionId);
		put("clientHost", clientHost);
		put("user", user);
		put("startDate", new Date());
	}

	private RemoteSessionInfo(Map<String, Object> map) {
		super(map);
	}

	public static RemoteSessionInfo parse(Map<String, Object> map) {
		return map == null ? null : new RemoteSessionInfo(map);
	}

	public String getRemoteSessionId() {
		return string("remoteSessionId");
	}

	public String getClientHost() {
		return string("clientHost");
	}

	public String getUser() {
		return string("user");
	}

	public Date getStartDate() {
		return date("startDate");
	}

	public Date getLastAccess() {
		return date("lastAccess");
	}

	public void updateLastAccess() {
		put("lastAccess", new Date());
	}
}
