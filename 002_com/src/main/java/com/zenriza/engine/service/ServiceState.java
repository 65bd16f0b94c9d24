package com.zenriza.engine.service;

/**
 * Service state.
 *
 */
public enum ServiceState {
	
	/**
	 * The service is running.
	 */
	Running,
	
	/**
	 * The service is stopped.
	 */
	Stopped,
	
	/**
	 * The service is unavailable.
	 */
	Unavailable
}
