/*
 * Runs validateConfFile, which checks that a conf file provides every key of the package's P.conf.
 * The package is a zip with one P.conf entry; DEV.conf covers only c2/JDBC.URL, so the two c1 keys
 * are reported. With -missingConfFile those keys are written to a file. Once all three keys are
 * present the command succeeds, and a misspelled option fails at parsing.
 */
package com.drarara.xdi.designer.generation.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageConfigurationValidationShellCommandTest {

	/**
	 * Only standard output is returned; error output goes to a discarded buffer.
	 */
	private static String execute(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageConfigurationValidationShellCommand().execute(line, new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void reportsAndWritesMissingKeys(@TempDir Path dir) throws Exception {
		Path pck = dir.resolve("P.pck");
		// The package holds only P.conf, which is all this command reads in this test.
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(pck))) {
			z.putNextEntry(new ZipEntry("P.conf"));
			// The commented #c1/JDBC.USER line still counts as a key, since the test expects
			// c1/JDBC.USER to be reported as missing.
			z.write("c1/JDBC.URL=a\n#c1/JDBC.USER=u\nc2/JDBC.URL=c\n".getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		Path conf = Files.writeString(dir.resolve("DEV.conf"), "c2/JDBC.URL=z\n");
		Path missing = dir.resolve("missing/m.conf");

		String base = "validateConfFile -package \"" + pck + "\" -confFile \"" + conf + "\"";
		String result = execute(base);
		assertTrue(result.startsWith("ERROR - validateConfFile") && result.contains("c1/JDBC.URL") && result.contains("c1/JDBC.USER")
				&& !result.contains("c2/JDBC.URL"), result);

		execute(base + " -missingConfFile \"" + missing + "\"");
		// One line per missing key: c1/JDBC.URL and c1/JDBC.USER.
		assertEquals(2, Files.readAllLines(missing).size());

		Files.writeString(conf, "c1/JDBC.URL=b\nc1/JDBC.USER=v\nc2/JDBC.URL=z\n");
		assertTrue(execute(base).startsWith("SUCCESS - validateConfFile"));
		// -pakage is not a known option, so the command reports a parsing error.
		assertTrue(execute("validateConfFile -pakage x").startsWith("ERROR - Command Parsing"));
	}
}
