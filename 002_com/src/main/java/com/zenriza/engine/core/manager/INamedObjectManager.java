package com.zenriza.engine.core.manager;

/**
 * Objects shared by name between the actions of a session.
 */
public interface INamedObjectManager {

	Object waitObject(String name) throws Exception;

	void waitCompleted(String name) throws Exception;

	void setCompleted(String name) throws Exception;

	void setReady(String name) throws Exception;
}
