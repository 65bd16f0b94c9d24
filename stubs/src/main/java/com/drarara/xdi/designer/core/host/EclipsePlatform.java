package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the designer's running Eclipse platform, as far as the generation's platform calls need it: the OSGi
 * framework (the real Equinox), whose EnvironmentInfo service is handed to the plug-ins, and the activator of the
 * preferences bundle (org.eclipse.equinox.preferences) and of the core runtime (Platform) started on it, for the
 * InstanceScope preferences and Platform.getBundle. Those bundles are not installed (their classes are those of the
 * class path) and no instance location is set: the preferences are the defaults, kept in memory. The runtime plug-in
 * com.zenriza.runtime is installed as an empty bundle whose class loader delegates to the class path.
 */
public final class EclipsePlatform {

	private static Framework framework;

	private EclipsePlatform() {
	}

	public static synchronized BundleContext start() throws Exception {
		if (framework != null)
			return framework.getBundleContext();
		File area = Files.createTempDirectory("xdi-designer-platform").toFile();
		area.deleteOnExit();
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, area.getAbsolutePath());
		configuration.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		configuration.put("osgi.instance.area", "@none");
		// the bundles load what the class path holds (the runtime plug-in's libraries): that of the framework, also under exec:java
		configuration.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		configuration.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		BundleContext context = framework.getBundleContext();
		E4InjectorHelper.registerService(EnvironmentInfo.class, context.getService(context.getServiceReference(EnvironmentInfo.class)), null);
		new org.eclipse.core.internal.preferences.Activator().start(context);
		new org.eclipse.core.internal.runtime.PlatformActivator().start(context);
		// the runtime plug-in, whose class loader the package manifest is written with (Platform.getBundle)
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "com.zenriza.runtime");
		File runtime = new File(area, "com.zenriza.runtime.jar");
		try (OutputStream os = new FileOutputStream(runtime); JarOutputStream jar = new JarOutputStream(os, manifest)) {
			// a bundle of the class path's classes
		}
		context.installBundle(runtime.toURI().toString()).start();
		return context;
	}
}
