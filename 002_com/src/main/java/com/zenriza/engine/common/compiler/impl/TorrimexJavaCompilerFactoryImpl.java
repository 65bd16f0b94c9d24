/*
 * A singleton factory that builds two things: directory class loaders, via DirectoryClassLoader,
 * and compilers that turn Java source text into loaded classes entirely in memory. Each
 * MemoryCompiler is itself the class loader. compile feeds the source to the system compiler
 * through a file manager whose output streams store bytecode in the shared classes map when they
 * close. loadClass then asks the parent first and falls back to findClass, which defines the class
 * from that map. The compile class path is the JVM class path plus the file URLs of any
 * URLClassLoader among the parent's ancestors.
 */
package com.zenriza.engine.common.compiler.impl;

import com.zenriza.engine.compiler.Messages;
import com.zenriza.engine.core.classloader.DirectoryClassLoader;
import com.zenriza.engine.core.common.compiler.TorrimexJavaCompiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;

/**
 * Makes the in-memory Java compilers and the directory class loaders of the scripts.
 */
public enum TorrimexJavaCompilerFactoryImpl {

	INSTANCE;

	public TorrimexJavaCompiler newCompiler(ClassLoader parent) {
		return new MemoryCompiler(parent);
	}

	public ClassLoader createClassLoaderFromDir(ClassLoader parent, String dir, boolean deeply, String[] extensions) throws Exception {
		return DirectoryClassLoader.getLoader(parent, dir, deeply, extensions, LogManager.getLogger(DirectoryClassLoader.class.getName()));
	}

	/** Compiles with the system compiler against the class path of its parent loader and defines the classes in a child loader. */
	private static final class MemoryCompiler extends ClassLoader implements TorrimexJavaCompiler {

		private final Map<String, byte[]> classes = new ConcurrentHashMap<>();

		MemoryCompiler(ClassLoader parent) {
			super(parent);
		}

		@Override
		public Class<?> compile(String className, String source) throws Exception {
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			// The system compiler is null when the running Java runtime ships without the compiler
			// module.
			if (compiler == null)
				throw new IllegalStateException(Messages.getString("CompileAndLoad.3"));
			// The URI path mirrors the class name with a .java suffix, because javac expects a
			// public class to sit in a file of its own name.
			JavaFileObject src = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return source;
				}
			};
			DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
			JavaFileManager fm = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, null)) {
				@Override
				public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
					return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
						@Override
						public OutputStream openOutputStream() {
							return new ByteArrayOutputStream() {
								@Override
								public void close() {
									// Bytes are stored only on close, keyed by binary class name,
									// so nested and extra classes from the source are kept too and
									// findClass can define them later.
									classes.put(name, toByteArray());
								}
							};
						}
					};
				}
			};
			List<String> options = List.of("-classpath", classPath());
			// On failure, each diagnostic becomes one line of the thrown message.
			if (!compiler.getTask(null, fm, diagnostics, options, null, List.of(src)).call())
				throw new Exception(diagnostics.getDiagnostics().stream().map(Object::toString).collect(Collectors.joining(System.lineSeparator())));
			// loadClass delegates to the parent first, so a class of the same name visible there
			// is returned instead of the compiled one.
			return loadClass(className);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			byte[] b = classes.get(name);
			if (b == null)
				throw new ClassNotFoundException(name);
			return defineClass(name, b, 0, b.length);
		}

		private String classPath() throws Exception {
			// The LinkedHashSet keeps first-seen order and drops entries that appear both on the
			// JVM class path and in a loader.
			Set<String> entries = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
			// The loop walks from the nearest parent upward and stops when getParent returns null
			// at the bootstrap loader.
			for (ClassLoader cl = getParent(); cl != null; cl = cl.getParent())
				if (cl instanceof URLClassLoader)
					for (var url : ((URLClassLoader) cl).getURLs())
						if ("file".equals(url.getProtocol()))
							entries.add(new File(url.toURI()).getPath());
			return String.join(File.pathSeparator, entries);
		}
	}
}
