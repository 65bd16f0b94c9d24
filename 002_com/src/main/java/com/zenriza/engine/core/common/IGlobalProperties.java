package com.zenriza.engine.core.common;

/**
 * Global properties of the runtime.
 */
public interface IGlobalProperties {

	/** Path of the engine configuration file, or null. */
	String geConfFilePath();
}
