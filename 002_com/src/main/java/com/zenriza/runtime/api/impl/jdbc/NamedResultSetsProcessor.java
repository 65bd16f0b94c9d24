package com.zenriza.runtime.api.impl.jdbc;

import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.jdbc.INamedResultSetsProcessor;

/**
 * Processes the result sets that a script's context knows by name.
 */
public class NamedResultSetsProcessor implements INamedResultSetsProcessor {

	private final IScriptContext scriptContext;

	public NamedResultSetsProcessor(IScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}
}
