package com.zenriza.engine.core.classloader;

/**
 * Class loader handed to the scripts.
 */
public interface IClassLoader {
}
