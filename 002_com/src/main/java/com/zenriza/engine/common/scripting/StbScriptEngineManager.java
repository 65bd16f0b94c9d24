package com.zenriza.engine.common.scripting;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Script engine manager over the engines ("rhino", "beanshell") that a class
 * loader of the runtime provides.
 */
public class StbScriptEngineManager extends ScriptEngineManager {

	public StbScriptEngineManager(ClassLoader loader) {
		super(loader);
	}

	/**
	 * Creates the engine with the given class loader as context class loader,
	 * so that the scripts see the classes of that loader.
	 */
	public ScriptEngine getEngineByName(String shortName, ClassLoader loader) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return getEngineByName(shortName);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
