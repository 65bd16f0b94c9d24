package com.drarara.xdi.engine.common;

import com.zenriza.engine.core.IEngineClient;

import java.util.Map;

/**
 * The engine API as one remote client (a user from a host) sees it.
 */
public interface IRemoteSessionV01 extends IEngineClient {

	/** @return the client's session (see RemoteSessionInfo.toMap()) */
	Map<String, Object> getRemoteSessionInfo() throws Exception;
}
