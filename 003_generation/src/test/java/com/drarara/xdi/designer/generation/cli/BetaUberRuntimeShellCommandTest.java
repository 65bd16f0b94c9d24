/*
 * Checks that the shell command registered as betaBuildUberRuntime, found among the Command
 * services that ComponentRuntime returns, builds a runnable jar from a small runtime folder, a
 * delivery and an engine configuration. The command's console output must start with SUCCESS, and
 * the jar's manifest must name the uber launcher class as its Main-Class.
 */
package com.drarara.xdi.designer.generation.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.designer.core.host.ComponentRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.apache.felix.shell.Command;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BetaUberRuntimeShellCommandTest {

	@Test
	void buildsTheJarThroughBuildUberRuntime(@TempDir Path dir) throws Exception {
		Path runtime = dir.resolve("runtime");
		// The runtime folder holds nothing but lib/runtime-engine.jar, and the build is still
		// expected to succeed.
		Files.createDirectories(runtime.resolve("lib"));
		Files.writeString(runtime.resolve("lib/runtime-engine.jar"), "jar");
		Path conf = Files.writeString(dir.resolve("engineParameters.xml"), "<repository/>");
		Path deliv = Files.writeString(dir.resolve("P.deliv"), "<delivery/>");
		Path jar = dir.resolve("rt.jar");

		// orElseThrow fails the test with NoSuchElementException when no registered Command has
		// that name, instead of failing later on a null.
		Command beta = ComponentRuntime.getServices(Command.class).stream().filter(c -> c.getName().equals("betaBuildUberRuntime"))
				.findFirst().orElseThrow();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each path is quoted so that it is passed as a single value even if the temporary
		// directory's path contains spaces.
		beta.execute("betaBuildUberRuntime -runtimeFolder \"" + runtime + "\" -deliveryList \"" + deliv + "\" -outputFilePath \"" + jar
				+ "\" -runtimeConfiguration \"" + conf + "\"", new PrintStream(out, true, StandardCharsets.UTF_8), System.err);
		// The whole output is the failure message, so an ERROR line shows why the build failed.
		assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("SUCCESS"), out.toString(StandardCharsets.UTF_8));
		// try-with-resources closes the JarFile so that the temporary directory can be deleted
		// afterwards.
		try (JarFile j = new JarFile(jar.toFile())) {
			assertEquals("com.zenriza.engine.uberbuilder.UberJarLauncher", j.getManifest().getMainAttributes().getValue("Main-Class"));
		}
	}
}
