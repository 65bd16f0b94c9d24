package com.zenriza.engine.core;

/**
 * JSON helpers handed to the scripts.
 */
public interface IJsonUtils {
}
