package com.zenriza.engine.uberbuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The main class of a jar built by {@link UberJarBuilder}: unpacks the jar's runtime folder and libraries next to the
 * jar (the folder <code>&lt;jar name&gt;.runtime</code>, or the system property <code>xdi.runtime.home</code>), then
 * runs EngineStartI in it (the runtime reads its paths from its working folder) with <code>-conf</code> on the jar's
 * configuration and the arguments given (e.g. <code>-port p</code>), and ends with its exit code. Only JDK classes
 * are used here: this class is the one of the jar that is not in its libraries.
 */
public class UberJarLauncher {

	public static void main(String[] args) throws Exception {
		File jarFile = new File(UberJarLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String home = System.getProperty("xdi.runtime.home",
				new File(jarFile.getParentFile(), jarFile.getName().replaceAll("\\.jar$", "") + ".runtime").getPath());
		Path homePath = new File(home).getAbsoluteFile().toPath().normalize();

		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		try (JarFile jar = new JarFile(jarFile)) {
			Attributes attributes = jar.getManifest().getMainAttributes();
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !(name.startsWith(UberJarBuilder.LIB) || name.startsWith(UberJarBuilder.RUNTIME)))
					continue;
				Path target = homePath.resolve(name.startsWith(UberJarBuilder.RUNTIME) ? name.substring(UberJarBuilder.RUNTIME.length()) : name).normalize();
				if (!target.startsWith(homePath))
					throw new IOException("The entry " + name + " is outside of " + homePath);
				Files.createDirectories(target.getParent());
				try (InputStream in = jar.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			List<String> classPath = new ArrayList<>();
			for (String lib : attributes.getValue(UberJarBuilder.RUNTIME_CLASS_PATH).split(" "))
				classPath.add(homePath.resolve(lib).toString());
			command.add("-cp");
			command.add(String.join(File.pathSeparator, classPath));
			String log4j = attributes.getValue(UberJarBuilder.RUNTIME_LOG4J_CONFIGURATION);
			if (log4j != null)
				command.add("-Dlog4j2.configurationFile=" + log4j);
			command.add("com.zenriza.engine.EngineStartI");
			command.add("-conf");
			command.add(attributes.getValue(UberJarBuilder.RUNTIME_CONFIGURATION));
		}
		for (String arg : args)
			command.add(arg);

		Process process = new ProcessBuilder(command).directory(homePath.toFile()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		System.exit(process.waitFor());
	}
}
