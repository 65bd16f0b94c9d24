/*
 * Compiles every .java file in a directory tree that has no .class file beside it, or only an
 * older one, using the platform compiler. It can also append that directory to a URLClassLoader's
 * search path. The constructor looks up URLClassLoader.addURL by reflection and makes it
 * accessible, and loadClassPath invokes it with the directory's URL. Classes are loaded from the
 * .class files that compile writes, so compile should run before those classes are looked up.
 */
package com.zenriza.engine.compiler;

import com.zenriza.engine.Global;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class CompileAndLoad {

	File dir;
	private Method method;

	public CompileAndLoad(String dir) {
		this.dir = new File(dir);
		Class<URLClassLoader> sysclass = URLClassLoader.class;
		try {
			method = sysclass.getDeclaredMethod("addURL", URL.class);
		} catch (SecurityException | NoSuchMethodException e) {
			Global.getConsoleLogger().warn("unexpected", e);
		}
		method.setAccessible(true);
	}

	public void compile() {
		compileAllFiles(dir);
	}

	public void loadClassPath(URLClassLoader classLoader) throws SecurityException, IllegalArgumentException,
			MalformedURLException, IllegalAccessException, InvocationTargetException {
			method.invoke(classLoader, dir.toURI().toURL());
	}

	/**
	 * Walks the tree depth first, recursing into each subdirectory before moving on to the next
	 * entry. Files not ending in .java are skipped.
	 */
	protected void compileAllFiles(File directory) {
		JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
		for (File file : directory.listFiles()) {
			String path = file.getAbsolutePath();
			if (file.isDirectory()) {
				compileAllFiles(file);
			} else if (file.getAbsolutePath().endsWith(".java")) {
				try {
					String classFileName = file.getAbsolutePath().substring(0,
							file.getAbsolutePath().lastIndexOf(".java")) + ".class";
					File classFile = new File(classFileName);
					// Example: if Foo.java was edited after Foo.class was written, its timestamp
					// is newer, so it is recompiled. A missing Foo.class also triggers
					// compilation, and an up-to-date pair is skipped.
					if (!classFile.exists() || classFile.lastModified() < file.lastModified()) {
						if(Global.getConsoleLogger().isInfoEnabled()) {
							Global.getConsoleLogger().info(Messages.getString("CompileAndLoad.0"), path);
						}
						// Null streams make the compiler use standard in, out and err. Without -d,
						// javac writes Foo.class next to Foo.java, which is the file checked
						// above.
						jc.run(null, null, null, path);
						if(Global.getConsoleLogger().isInfoEnabled()) {
							Global.getConsoleLogger().info(Messages.getString("CompileAndLoad.1"), path);
						}
					}
				} catch (NullPointerException e) {
					Global.getConsoleLogger().warn(Messages.getString("CompileAndLoad.2"), path);
					Global.getConsoleLogger().warn(Messages.getString("CompileAndLoad.3"));
					Global.getLogger().error(Messages.getString("CompileAndLoad.4"), path);

				}
			}
		}
	}

}
