package com.zenriza.engine.core.common;

import com.zenriza.engine.core.IEngineClient;

/**
 * A client's session on a runtime: the engine API it calls.
 */
public class LocalSession {

	private final IEngineClient remoteObject;

	public LocalSession(IEngineClient remoteObject) {
		this.remoteObject = remoteObject;
	}

	public IEngineClient getRemoteObject() {
		return remoteObject;
	}
}
