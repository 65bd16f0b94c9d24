/*
 * Runs buildUberRuntime over a runtime folder with lib, properties, modules and scripts, plus an
 * engine configuration, a delivery and an additional folder. It then opens the jar to check the
 * manifest's Main-Class and Runtime-Class-Path and that each expected entry is present. The
 * runtime's lib jar is renamed with a 000- prefix, the other files land under runtime/, and the
 * runtime folder's log4j2.xml is kept over the additional folder's file of the same name.
 */
package com.drarara.xdi.designer.generation.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UberRuntimeShellCommandTest {

	private static Path write(Path file, String content) throws Exception {
		// Files.writeString does not create missing parent directories, so they are created first.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	@Test
	void buildsARunnableJarOfTheRuntime(@TempDir Path dir) throws Exception {
		Path runtime = dir.resolve("runtime");
		write(runtime.resolve("lib/runtime-engine.jar"), "jar");
		// The properties, modules and scripts subfolders are each expected under runtime/ in the
		// jar.
		write(runtime.resolve("properties/log4j2.xml"), "<Configuration/>");
		write(runtime.resolve("modules/m1/module_descriptor.properties"), "baseModule.id=m1");
		write(runtime.resolve("scripts/scheduler/tables_hsql.sql"), "CREATE TABLE QRTZ_LOCKS(LOCK_NAME VARCHAR(40));");
		// The engine configuration is expected at runtime/properties/engineParameters.xml,
		// whatever its source folder.
		Path conf = write(dir.resolve("conf/engineParameters.xml"), "<repository/>");
		Path deliv = write(dir.resolve("P.deliv"), "<delivery/>");
		// The additional folder adds keys.properties and also holds a second log4j2.xml, which
		// conflicts with the runtime folder's file.
		write(dir.resolve("more/properties/keys.properties"), "k=v");
		write(dir.resolve("more/properties/log4j2.xml"), "<other/>");
		Path jar = dir.resolve("uber/rt.jar");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new UberRuntimeShellCommand().execute("buildUberRuntime -runtimeFolder \"" + runtime + "\" -deliveryList \"" + deliv
				+ "\" -outputFilePath \"" + jar + "\" -runtimeConfiguration \"" + conf + "\" -additionalFolder \"" + dir.resolve("more") + "\"",
				new PrintStream(out, true, StandardCharsets.UTF_8), System.err);
		assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("SUCCESS"), out.toString(StandardCharsets.UTF_8));

		try (JarFile j = new JarFile(jar.toFile())) {
			assertEquals("com.zenriza.engine.uberbuilder.UberJarLauncher", j.getManifest().getMainAttributes().getValue("Main-Class"));
			// The single lib jar is listed under its prefixed name 000-runtime-engine.jar.
			assertEquals("lib/000-runtime-engine.jar", j.getManifest().getMainAttributes().getValue("Runtime-Class-Path"));
			// The launcher class itself is in the jar, so it can run without the runtime on the
			// class path.
			for (String entry : new String[] { "com/zenriza/engine/uberbuilder/UberJarLauncher.class", "lib/000-runtime-engine.jar",
					"runtime/properties/engineParameters.xml", "runtime/properties/log4j2.xml", "runtime/build/deliveries/P.deliv",
					"runtime/modules/m1/module_descriptor.properties", "runtime/scripts/scheduler/tables_hsql.sql",
					"runtime/properties/keys.properties" })
				assertNotNull(j.getEntry(entry), entry);
			// The runtime folder's log4j2.xml wins over the additional folder's file, whose
			// content is <other/>.
			assertEquals("<Configuration/>", new String(j.getInputStream(j.getEntry("runtime/properties/log4j2.xml")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
