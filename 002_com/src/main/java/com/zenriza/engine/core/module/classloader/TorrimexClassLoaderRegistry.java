package com.zenriza.engine.core.module.classloader;

import com.zenriza.engine.core.module.impl.ModuleServiceImpl;

import java.io.File;

/**
 * Holds the module service of the runtime, over the folder "modules" of the
 * runtime folder.
 */
public enum TorrimexClassLoaderRegistry {
	INSTANCE;

	private final ModuleServiceImpl moduleService = new ModuleServiceImpl(new File("modules"));

	public ModuleServiceImpl getModuleService() {
		return moduleService;
	}
}
