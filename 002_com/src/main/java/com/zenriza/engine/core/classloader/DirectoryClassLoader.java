package com.zenriza.engine.core.classloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * Class loader over a directory: its classes, and the archives it holds.
 */
public class DirectoryClassLoader extends URLClassLoader implements IClassLoader {

	private DirectoryClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/** Loader over the classes of the directory and its jar and zip files. */
	public static DirectoryClassLoader getLoader(ClassLoader parent, String path, Logger logger) throws IOException {
		return getLoader(parent, path, false, new String[] { "jar", "zip" }, logger);
	}

	/**
	 * Loader over the classes of the directory and its files having one of the
	 * extensions (every file when there is none), in its sub-folders too when
	 * deeply is set.
	 */
	public static DirectoryClassLoader getLoader(ClassLoader parent, String path, boolean deeply, String[] extensions, Logger logger) throws IOException {
		File dir = new File(path);
		if (!dir.isDirectory())
			throw new FileNotFoundException(path + " is not a directory");
		List<String> exts = Arrays.asList(extensions);
		List<URL> urls = new ArrayList<>();
		urls.add(dir.toURI().toURL());
		try (Stream<Path> files = Files.walk(dir.toPath(), deeply ? Integer.MAX_VALUE : 1)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = p.getFileName().toString();
				if (exts.isEmpty() || exts.contains(name.substring(name.lastIndexOf('.') + 1))) {
					urls.add(p.toUri().toURL());
					logger.debug("{} added to the class loader of {}", p, path);
				}
			}
		}
		return new DirectoryClassLoader(urls.toArray(new URL[0]), parent);
	}
}
