/*
 * Runs extractPackageInfo on a package written by TestPackages for each -extract type. It checks
 * the console output, and with -outputFile, the written file or folder. A package whose stored
 * P.proc no longer matches the manifest's MD5 is refused at initialization, before anything is
 * extracted.
 */
package com.drarara.xdi.designer.generation.cli;

import static com.drarara.xdi.designer.generation.cli.TestPackages.execute;
import static com.drarara.xdi.designer.generation.cli.TestPackages.md5;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageInfoShellCommandTest {

	@Test
	void extractsEachType(@TempDir Path dir) throws Exception {
		String pck = "extractPackageInfo -package \"" + TestPackages.write(dir, TestPackages.PROC) + "\" -extract ";
		PackageInfoShellCommand command = new PackageInfoShellCommand();

		// One header row, then one row per source with id, MD5 of its content and workspace path,
		// each field ending in a semicolon; then a blank line and the SUCCESS line. trim removes
		// the trailing newline.
		assertEquals("ModelId;Checksum;ModelPath;\nP-id;" + md5(TestPackages.PROC) + ";/Proj/P.proc;\nmd-1;" + md5(TestPackages.MD)
				+ ";/Proj/M.md;\n\nSUCCESS - informations extracted", execute(command, pck + "sourceList").trim());
		assertTrue(execute(command, pck + "mainProcessList").startsWith("P;"));
		assertTrue(execute(command, pck + "manifest").contains("moduleName=\"echo\""));
		// The date output contains the year of the manifest's packageDate.
		assertTrue(execute(command, pck + "date").contains("2026"));
		assertTrue(execute(command, pck + "user").startsWith("alice"));
		assertTrue(execute(command, pck + "packageId").startsWith("pck-1"));
		assertTrue(execute(command, pck + "conf").startsWith("c1/JDBC.URL=a"));

		Path report = dir.resolve("ids.txt");
		// With -outputFile, the value is written to the file with no trailing newline, and the
		// console shows only SUCCESS.
		assertTrue(execute(command, pck + "packageId -outputFile \"" + report + "\"").startsWith("SUCCESS"));
		assertEquals("pck-1", Files.readString(report));
		Path doc = dir.resolve("doc");
		// For documentation, -outputFile names a folder that receives the package's doc/html
		// pages.
		assertTrue(execute(command, pck + "documentation -outputFile \"" + doc + "\"").contains("SUCCESS"));
		assertTrue(Files.isRegularFile(doc.resolve("index.html")));

		// a source changed after the package was made
		String tampered = "extractPackageInfo -package \"" + TestPackages.write(dir, "<process/>") + "\" -extract sourceList";
		assertTrue(execute(command, tampered).startsWith("ERROR - Initialization - The checksum for source.id=P-id does not match"), execute(command, tampered));
	}
}
