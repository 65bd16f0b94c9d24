package com.zenriza.engine.core.module;

/**
 * The modules (folders of libraries) known by the runtime.
 */
public interface IModuleService {

	/** The module of that name, or null. */
	IModule getModule(String name);

	void reloadAllModules() throws Exception;

	public interface IModule {
		IModuleDescriptor getDescriptor();
	}

	public interface IModuleDescriptor {
		IBaseModuleInfo getBaseModuleInfo();
	}

	/** The base module a module is built on. */
	public interface IBaseModuleInfo {
		String getId();

		Integer getVersion();
	}
}
