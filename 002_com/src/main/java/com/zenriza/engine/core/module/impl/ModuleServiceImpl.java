package com.zenriza.engine.core.module.impl;

import com.zenriza.engine.core.module.IModuleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The modules of a modules folder: each sub-folder is a module, its jars (also
 * in sub-folders) make its class loader, whose parent is the runtime's class
 * loader. An optional <code>module_descriptor.properties</code> names the base
 * module (<code>baseModule.id</code>, <code>baseModule.version</code>).
 */
public class ModuleServiceImpl implements IModuleService {

	public static class ModuleDescriptor implements IModuleService.IModuleDescriptor, IModuleService.IBaseModuleInfo {
		private final String name;
		private final Properties properties = new Properties();

		/** @param descriptorFile read when it exists */
		public ModuleDescriptor(String name, File descriptorFile) throws IOException {
			this.name = name;
			if (descriptorFile.isFile()) {
				try (InputStream is = new FileInputStream(descriptorFile)) {
					properties.load(is);
				}
			}
		}

		public String getName() {
			return name;
		}

		@Override
		public IModuleService.IBaseModuleInfo getBaseModuleInfo() {
			return this;
		}

		@Override
		public String getId() {
			return properties.getProperty("baseModule.id");
		}

		@Override
		public Integer getVersion() {
			String v = properties.getProperty("baseModule.version");
			return v == null ? null : Integer.valueOf(v.trim());
		}
	}

	static class Module implements IModuleService.IModule {
		final ModuleDescriptor descriptor;
		final URLClassLoader classLoader;

		Module(File folder) throws IOException {
			descriptor = new ModuleDescriptor(folder.getName(), new File(folder, "module_descriptor.properties"));
			List<URL> jars = new ArrayList<>();
			addJars(folder, jars);
			classLoader = new URLClassLoader("module " + folder.getName(), jars.toArray(new URL[0]), ModuleServiceImpl.class.getClassLoader());
		}

		private static void addJars(File folder, List<URL> jars) throws MalformedURLException {
			File[] files = folder.listFiles();
			if (files == null)
				return;
			for (File f : files) {
				if (f.isDirectory())
					addJars(f, jars);
				else if (f.getName().endsWith(".jar"))
					jars.add(f.toURI().toURL());
			}
		}

		@Override
		public ModuleDescriptor getDescriptor() {
			return descriptor;
		}
	}

	private final File folder;
	private final Map<String, Module> modules = new HashMap<>();

	public ModuleServiceImpl(File folder) {
		this.folder = folder;
	}

	public File getFolder() {
		return folder;
	}

	@Override
	public synchronized IModuleService.IModule getModule(String name) {
		Module m = modules.get(name);
		File f = new File(folder, name);
		if (m == null && f.isDirectory()) {
			try {
				m = new Module(f);
			} catch (IOException e) {
				throw new IllegalStateException("The module " + name + " cannot be read", e);
			}
			modules.put(name, m);
		}
		return m;
	}

	/** @return the class loader of the module, or null when there is no such module */
	public ClassLoader getClassLoader(String name) {
		Module m = (Module) getModule(name);
		return m == null ? null : m.classLoader;
	}

	/** Forgets the loaded modules: they are read again when next asked for. */
	@Override
	public synchronized void reloadAllModules() throws Exception {
		for (Module m : modules.values())
			m.classLoader.close();
		modules.clear();
	}
}
