package com.zenriza.engine.action.common;

/**
 * An action-code type that serialises its executions on a semaphore of its own when the action names none.
 */
public interface IAutomaticSemaphore {

	/** The name of the semaphore lock to take, null or empty for none. */
	String getDefaultSemaphoreName();
}
