/*
 * Drives the command-line launcher on a package rebuilt before each test, either in-process with
 * standard output captured or in a child JVM whose exit status is checked. Tests that substitute
 * first write P.DEV.conf beside the package with b, so the change from the packaged a shows in the
 * delivered file.
 */
package com.drarara.xdi.designer.generation.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher on the smallest package: P.pck with P.properties, P.deliv and the package's P.conf. */
class LauncherTest {

	@TempDir
	Path dir;
	/**
	 * The package sits in the temporary folder and deliveries go to its out subfolder, so files
	 * written beside the package stay apart from delivered ones.
	 */
	File pck;
	File out;

	@BeforeEach
	void writePackage() throws Exception {
		pck = dir.resolve("P.pck").toFile();
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(pck.toPath()))) {
			put(z, "P.properties", "conf=DEV\nin.dir=x\n");
			put(z, "P.deliv", "<delivery configurationCode=\"DEV\"><connection name=\"c1\">"
					+ "<parameter name=\"JDBC.URL\" value=\"a\"/></connection></delivery>");
			put(z, "P.conf", "c1/JDBC.URL=a\n");
		}
		out = Files.createDirectory(dir.resolve("out")).toFile();
	}

	private static void put(ZipOutputStream z, String name, String content) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(content.getBytes(StandardCharsets.UTF_8));
		z.closeEntry();
	}

	/**
	 * System.out is swapped for a buffer and restored in finally, so a failing main still leaves
	 * later output on the console; the text main printed is returned.
	 */
	private static String run(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			Launcher.main(args);
		} finally {
			System.setOut(stdout);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	void listsProcessNames() throws Exception {
		assertTrue(run("-listprocessnames", "-packagefile", pck.getPath(), "-deliveryfolder", out.getPath()).contains("- \"P\""));
	}

	@Test
	void extractsTheConfFile() throws Exception {
		// The package path is given without its .pck extension, and the extracted conf lands
		// beside the package, not in the delivery folder.
		run("-extract", "-packagefile", pck.getPath().replace(".pck", ""), "-conf", "DEV", "-deliveryfolder", out.getPath());
		assertEquals("c1/JDBC.URL=a\n", Files.readString(dir.resolve("P.DEV.conf")));
	}

	@Test
	void substitutesTheConfValues() throws Exception {
		Files.writeString(dir.resolve("P.DEV.conf"), "c1/JDBC.URL=b\n");
		run("-packagefile", pck.getPath(), "-buildmode", "substitution", "-conf", "DEV", "-deliveryfolder", out.getPath());
		String deliv = Files.readString(out.toPath().resolve("P.deliv"));
		assertTrue(deliv.contains("value=\"b\""), deliv);
		assertTrue(deliv.contains("configurationCode=\"DEV\"") && deliv.contains("packageId="), deliv);
	}

	/** Launcher ends the JVM, so it runs in its own. */
	private int launch(String... args) throws Exception {
		// The child uses the same Java home and class path, with Saxon set as the JAXP XPath
		// factory for the DOM object model.
		List<String> line = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djavax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom=net.sf.saxon.xpath.XPathFactoryImpl", "-cp",
				System.getProperty("java.class.path"), Launcher.class.getName()));
		line.addAll(List.of(args));
		// The child's working folder is the temporary folder, so a bare P.pck resolves there; its
		// output goes to a log file so it never blocks on an unread pipe, and waitFor returns the
		// exit status.
		return new ProcessBuilder(line).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start().waitFor();
	}

	@Test
	void missingDeliveryFolderExitsMinusOne() throws Exception {
		// 255 is -1 as read back from a one-byte exit status.
		assertEquals(255, launch("-packagefile", pck.getPath(), "-buildmode", "substitution", "-conf", "DEV", "-deliveryfolder",
				dir.resolve("nowhere").toString()));
	}

	/** generation: Ant runs package.delivery of the sample runtime's build.ant with the package's properties. */
	@Test
	void generatesTheDeliveryWithAnt() throws Exception {
		// The Ant build file is found from the module folder, one level up, and -Dwork1.dir sets
		// that Ant property to a folder under the temporary folder.
		Files.writeString(dir.resolve("P.DEV.conf"), "c1/JDBC.URL=b\n");
		// the package named in the current folder
		assertEquals(0, launch("-packagefile", "P.pck", "-conf", "DEV", "-deliveryfolder", out.getPath(), "-f",
				new File("../002_com/runtime/build.ant").getAbsolutePath(), "-Dwork1.dir=" + dir.resolve("wrk1"), "package.delivery"));
		String deliv = Files.readString(out.toPath().resolve("P.deliv"));
		assertTrue(deliv.contains("value=\"b\"") && deliv.contains("configurationCode=\"DEV\""), deliv);
	}

	@Test
	void failedSubstitutionEndsInError() throws Exception {
		// Rewrites the package without P.conf and with a delivery that is not XML, so substitution
		// fails and the child ends with a nonzero status.
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(pck.toPath()))) {
			put(z, "P.properties", "conf=DEV\nin.dir=x\n");
			put(z, "P.deliv", "not a delivery");
		}
		Files.writeString(dir.resolve("P.DEV.conf"), "c1/JDBC.URL=b\n");
		assertTrue(launch("-packagefile", pck.getPath(), "-buildmode", "substitution", "-conf", "DEV", "-deliveryfolder",
				out.getPath()) != 0);
	}
}
