package com.zenriza.engine.shared.plugin;

/**
 * Creates a plugin of type T from its configuration.
 */
public interface IPluginFactory<T> {

	T createPlugin(IPluginConfiguration configuration, IRelativePathResolver resolver) throws Exception;

	/** Configuration of a plugin: the module holding it, its factory class and its properties. */
	public interface IPluginConfiguration {
		String getModuleProvider();

		String getPluginFactoryClassName();

		String getProperty(String propertyName);
	}

	/** Resolves a path relative to the runtime. */
	public interface IRelativePathResolver {
		String resolve(String path);
	}
}
