/*
 * Wraps a ScriptEngine as a RuntimeConnection, so the engine given to the constructor is what
 * getUnderlyingConnection returns.
 */
package com.zenriza.engine.main.scripting;

import com.zenriza.engine.core.main.connections.RuntimeConnection;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import javax.script.ScriptEngine;

public class ScriptingConnectionI implements
		RuntimeConnection<ScriptEngine> {

	// connection on engine
	private final ScriptEngine scriptEngine;

	public ScriptingConnectionI(final ScriptEngine scriptEngine) {
		super();
		this.scriptEngine = scriptEngine;
	}

	@Override
	public synchronized int close (final boolean commit) throws EngineExceptionI {
		// The engine stays open and the commit flag is ignored; 1 is returned on every call.
		return 1;
	}

	@Override
	public ScriptEngine getUnderlyingConnection() {
		return this.scriptEngine;
	}

}
