/*
 * Implements IEngineClient in-process by forwarding each call to a wrapper around
 * Global.engineServer. The wrapper is built on first use and always reports a fixed session made
 * of SCHEDULER_REMOTE_SESSION_ID, the local host name and the label "__scheduler".
 */
package com.zenriza.engine;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;

import java.util.Date;
import java.util.Map;

public class LocalService implements IEngineClient {

	public static String SCHEDULER_REMOTE_SESSION_ID = "a90a2f91-0c44-4cce-97ac-a2b357a4407d";
	IEngineClient wrapped;

	/**
	 * Builds the wrapper lazily and caches it, so Global.engineServer and the host name are read
	 * at the first call only.
	 */
	IEngineClient getWrapped() throws Exception {
		if (wrapped == null) {
			String hostName = Global.getLocalHost().getHostName();
			wrapped = new EngineServerAPI_V1_2_temp(Global.engineServer, false) {

				RemoteSessionInfo rsi = new RemoteSessionInfo(SCHEDULER_REMOTE_SESSION_ID, hostName, "__scheduler");

				@Override
				protected RemoteSessionInfo getSessionInfo() {

					return rsi;
				}
			};
		}

		return wrapped;
	}

	/**
	 * Each method delegates unchanged; exceptions from building the wrapper or from the call reach
	 * the caller.
	 */
	@Override
	public int purgeLogs(Date date) throws Exception {
		return getWrapped().purgeLogs(date);
	}

	@Override
	public int purgeLogs(Map<String, Object> parameters) throws Exception {
		return getWrapped().purgeLogs(parameters);
	}

	@Override
	public boolean isRunningSession(String sessionID) throws Exception {

		return getWrapped().isRunningSession(sessionID);
	}

	@Override
	public String executeDelivery(String deliveryName, Map<String, Object> parameters) throws Exception {
		return getWrapped().executeDelivery(deliveryName, parameters);
	}

}
