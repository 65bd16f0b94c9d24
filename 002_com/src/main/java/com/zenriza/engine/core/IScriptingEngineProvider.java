package com.zenriza.engine.core;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;

/**
 * Creates the scripting engines of the actions.
 */
public interface IScriptingEngineProvider {

	public enum EngineRuntime {
		BEANSHELL, JS
	}

	/** A scripting engine and the connections bound in it. */
	public interface IScriptingEngineWrapper {
		void bindConnection(String connectionName, Object connection) throws EngineExceptionI;

		void unbindConnection(String connectionName) throws EngineExceptionI;

		Object getScriptingEngine();
	}

	IScriptingEngineWrapper createScriptingEngine(EngineRuntime engine, String language, String connectionName, ActionCodeTypeI action, ClassLoader cl) throws EngineExceptionI;
}
