package com.zenriza.engine.uberbuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Builds one runnable jar of a runtime ({@link UberJarConfiguration}): <code>java -jar</code> on it starts the runtime
 * (EngineStartI) on its configuration with its deliveries, through {@link UberJarLauncher}.
 * <ul>
 * <li><code>lib/</code>: the runtime's classes and libraries: the jars of the runtime folder's lib folder;</li>
 * <li><code>runtime/</code>: the runtime folder the runtime starts in: the content of the additional folder,
 * <code>properties/</code> with the configuration and the log4j2 file, <code>build/deliveries/</code> with the
 * deliveries (the delivery folder of the sample configuration), <code>modules/</code>, and the runtime folder's
 * <code>scripts/</code> (the internal database's tables, run at the first start);</li>
 * <li>the manifest names the launcher (Main-Class) and these files (Runtime-Class-Path, Runtime-Configuration,
 * Runtime-Log4j-Configuration).</li>
 * </ul>
 */
public class UberJarBuilder {

	static final String LIB = "lib/";
	static final String RUNTIME = "runtime/";
	static final String RUNTIME_CLASS_PATH = "Runtime-Class-Path";
	static final String RUNTIME_CONFIGURATION = "Runtime-Configuration";
	static final String RUNTIME_LOG4J_CONFIGURATION = "Runtime-Log4j-Configuration";

	private final UberJarConfiguration configuration;

	public UberJarBuilder(UberJarConfiguration configuration) {
		this.configuration = configuration;
	}

	public void buildUberJAR(File output) throws IOException {
		File conf = configuration.getRuntimeConfigurationFile();
		if (conf == null || !conf.isFile())
			throw new FileNotFoundException("Runtime configuration file not found: " + conf);
		for (File delivery : configuration.getDeliveries())
			if (!delivery.isFile())
				throw new FileNotFoundException("Delivery not found: " + delivery);
		List<File> classPath = getRuntimeClassPath();

		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, UberJarLauncher.class.getName());
		attributes.putValue(RUNTIME_CONFIGURATION, "properties/" + conf.getName());
		if (configuration.getLog4jConfigurationFile() != null)
			attributes.putValue(RUNTIME_LOG4J_CONFIGURATION, "properties/log4j2.xml");

		List<String> libs = new ArrayList<>();
		for (int i = 0; i < classPath.size(); i++) {
			File f = classPath.get(i);
			libs.add(LIB + String.format("%03d-", i) + f.getName());
		}
		attributes.putValue(RUNTIME_CLASS_PATH, String.join(" ", libs));

		// the entries by name: the configuration, log4j2 file and deliveries win over the additional folder
		Map<String, File> entries = new LinkedHashMap<>();
		for (int i = 0; i < classPath.size(); i++)
			entries.put(libs.get(i), classPath.get(i));
		entries.put(RUNTIME + "properties/" + conf.getName(), conf);
		if (configuration.getLog4jConfigurationFile() != null)
			entries.put(RUNTIME + "properties/log4j2.xml", configuration.getLog4jConfigurationFile());
		for (File delivery : configuration.getDeliveries())
			entries.put(RUNTIME + "build/deliveries/" + delivery.getName(), delivery);
		if (configuration.getModuleFolder() != null)
			addFolder(entries, RUNTIME + "modules/", configuration.getModuleFolder());
		File scripts = new File(configuration.getRuntimeFolder(), "scripts");
		if (scripts.isDirectory())
			addFolder(entries, RUNTIME + "scripts/", scripts);
		if (configuration.getAdditionalConfigurationFolder() != null)
			addFolder(entries, RUNTIME, configuration.getAdditionalConfigurationFolder());

		File parent = output.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(output.toPath()), manifest)) {
			String launcher = UberJarLauncher.class.getName().replace('.', '/') + ".class";
			try (InputStream in = UberJarLauncher.class.getClassLoader().getResourceAsStream(launcher)) {
				add(jar, launcher, in);
			}
			for (Map.Entry<String, File> e : entries.entrySet()) {
				try (InputStream in = Files.newInputStream(e.getValue().toPath())) {
					add(jar, e.getKey(), in);
				}
			}
		}
	}

	/** The jars of the runtime folder's lib folder, in name order. */
	private List<File> getRuntimeClassPath() throws IOException {
		File lib = new File(configuration.getRuntimeFolder(), "lib");
		if (!lib.isDirectory())
			throw new FileNotFoundException("The runtime folder " + configuration.getRuntimeFolder() + " has no lib folder (the runtime's classes and libraries)");
		List<File> files = new ArrayList<>();
		try (Stream<Path> s = Files.walk(lib.toPath())) {
			s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(p -> files.add(p.toFile()));
		}
		return files;
	}

	private static void add(JarOutputStream jar, String name, InputStream in) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		in.transferTo(jar);
		jar.closeEntry();
	}

	/** Adds the files of the folder under the prefix, but for the names already there. */
	private static void addFolder(Map<String, File> entries, String prefix, File folder) throws IOException {
		Path root = folder.toPath();
		try (Stream<Path> s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator)
				entries.putIfAbsent(prefix + root.relativize(p).toString().replace(File.separatorChar, '/'), p.toFile());
		}
	}
}
