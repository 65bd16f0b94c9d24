package com.zenriza.engine.core;

import java.net.URL;
import java.util.Collection;

/**
 * Access to a module from the scripts.
 */
public interface IModuleAccess {

	Collection<URL> getContent() throws Exception;

	ClassLoader getClassLoader() throws Exception;

	boolean checkBaseModuleVersionRange(int minimumVersion, int maximumVersion);
}
