/*
 * Builds the delivery repositories once, in the constructor, from the engine repository XML file.
 * Each plugin configuration names a factory class, which is loaded through its module's class
 * loader and asked for a plugin. The plugin is then wrapped in a DeliveryRepository together with
 * its cache folder and memory-cache flag. While configurations are parsed and plugins are created,
 * the thread's context class loader is switched to the relevant loader and restored in finally
 * blocks.
 */
package com.zenriza.engine.main.repository.internal;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.shared.configuration.repository.RepositoryConfigurationProvider;
import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RepositoryManager {
	private List<IDeliveryRepository> repositories = new ArrayList<IDeliveryRepository>();

	public RepositoryManager() throws Exception {
		// The caller's context loader is saved so it is restored even when parsing or repository
		// creation throws.
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		try (FileInputStream is = new FileInputStream(new File(Global.XML_ENGINE_REPOSITORY))) {
			Thread.currentThread()
					.setContextClassLoader(ClassLoaderServiceProvider.instance().getClassLoader("internal"));
			RepositoryConfigurationProvider provider = RepositoryConfigurationProvider.load(is);
			// A file with no provider or no configuration list yields an empty repository list
			// rather than an error.
			if (provider != null && provider.getConfigurations() != null) {
				for (IPluginFactory.IPluginConfiguration cnf : provider.getConfigurations()) {
					
					String memCache = cnf.getProperty("enableMemoryCache");
					boolean enableMemCache = false;
					if(memCache != null) {
						try {
							// Boolean.valueOf does not throw; any text other than "true" in any
							// case gives false, so "yes" or "1" leave the cache off.
							enableMemCache = Boolean.valueOf( memCache);
						} catch (Exception e) {
							// ignore parse issues
						}
						
					}
					// The cache folder may be null when the property is absent; it is passed on
					// unchanged.
					createRepository(cnf.getModuleProvider(), cnf.getPluginFactoryClassName(),
							cnf.getProperty("cacheFolder"),enableMemCache,cnf);
				}
			}

		} finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}

	/**
	 * The iterator runs over the manager's own list.
	 */
	public Iterator<IDeliveryRepository> getRepositories() {
		return repositories.iterator();
	}

	protected IPluginFactory.IRelativePathResolver getRelativePathResolver() {
		// Returning null means plugins get no resolver and cache folders stay as configured; a
		// subclass that returns a resolver changes both.
		return null;
	}
	@SuppressWarnings("unchecked")
	private void createRepository(String moduleProvider, String pluginFactoryClass, String cacheFoler, boolean enableMemoryCache,IPluginFactory.IPluginConfiguration conf)
			throws Exception {

		// A configuration without a module provider is loaded with the "internal" class loader.
		if (moduleProvider == null) {
			moduleProvider = "internal";
		}

		// A missing factory class aborts the constructor, so configurations after this one are
		// never created.
		if (pluginFactoryClass == null) {
			throw new Exception(String.format(Messages.getString("RepositoryManager.0"), "class",
					conf.getProperty("name")));
		}

		ClassLoader classLoader = ClassLoaderServiceProvider.instance().getClassLoader(moduleProvider);
		Class<? extends IPluginFactory<IDeliveryRepositoryPlugin>> clzz = null;
		try {
			clzz = (Class<? extends IPluginFactory<IDeliveryRepositoryPlugin>>) classLoader
					.loadClass(pluginFactoryClass);
		} catch (ClassNotFoundException ex) {
			// The ClassNotFoundException is kept as the cause, and the message names the module,
			// class and repository.
			throw new Exception(String.format(Messages.getString("RepositoryManager.1"), moduleProvider,
					pluginFactoryClass, conf.getProperty("name")), ex);
		}
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		try {
			// Both the factory instantiation and createPlugin run with the module's loader as the
			// context loader.
			Thread.currentThread().setContextClassLoader(classLoader);
			IPluginFactory<IDeliveryRepositoryPlugin> factory = clzz.newInstance();
			IDeliveryRepositoryPlugin plugin = factory.createPlugin(conf,getRelativePathResolver());
			if(getRelativePathResolver() != null) {
				cacheFoler = getRelativePathResolver().resolve(cacheFoler);
			}
			DeliveryRepository repo = new DeliveryRepository(cacheFoler,enableMemoryCache, plugin);
			repositories.add(repo);
		} finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}
}
