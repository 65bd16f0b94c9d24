package com.zenriza.engine.core.module.classloader;

/**
 * Gives the class loader of a module: "internal" (or no module) is the class
 * loader of the runtime itself, any other name a module of the runtime's
 * modules folder.
 */
public class ClassLoaderServiceProvider {

	public static class ClassLoaderServiceException extends Exception {
		private static final long serialVersionUID = 1L;

		public ClassLoaderServiceException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static final String INTERNAL = "internal";
	private static final ClassLoaderServiceProvider INSTANCE = new ClassLoaderServiceProvider();

	public static ClassLoaderServiceProvider instance() {
		return INSTANCE;
	}

	public ClassLoader getClassLoader(String module) throws ClassLoaderServiceException {
		if (module == null || module.isEmpty() || module.equals(INTERNAL))
			return ClassLoaderServiceProvider.class.getClassLoader();
		ClassLoader cl = TorrimexClassLoaderRegistry.INSTANCE.getModuleService().getClassLoader(module);
		if (cl == null)
			throw new ClassLoaderServiceException("The module " + module + " cannot be found in the modules folder "
					+ TorrimexClassLoaderRegistry.INSTANCE.getModuleService().getFolder().getAbsolutePath(), null);
		return cl;
	}

	/** @return the class loader of the module, once it is checked that it loads the class */
	public ClassLoader getClassLoader(String module, String className) throws ClassLoaderServiceException {
		ClassLoader cl = getClassLoader(module);
		try {
			Class.forName(className, false, cl);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new ClassLoaderServiceException("The class " + className + " cannot be loaded from the module "
					+ (module == null || module.isEmpty() ? INTERNAL : module), e);
		}
		return cl;
	}
}
