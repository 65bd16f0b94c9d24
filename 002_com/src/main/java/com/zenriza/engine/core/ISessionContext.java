package com.zenriza.engine.core;

import com.zenriza.engine.core.common.objects2.Variable;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Context of a running session: its variables and shared resources.
 */
public interface ISessionContext {

	String resolveVariableName(String pToResolveVar, String callingVariable);

	Variable getVariable(String varName);

	ReentrantLock getConnectionlock();

	void addSessionClassLoader(String name, ClassLoader cl) throws Exception;

	ClassLoader getSessionClassLoader(String name) throws Exception;
}
