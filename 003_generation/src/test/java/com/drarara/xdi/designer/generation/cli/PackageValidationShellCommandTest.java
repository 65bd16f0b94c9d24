/*
 * Runs validatePackageSource with -md5Rule: a semicolon-separated list of id:md5 rules, optionally
 * ending in :true to mark the source as mandatory. Matching checksums succeed. A wrong checksum
 * and a mandatory id missing from the package are both reported in one ERROR output, and a rule
 * without a checksum is rejected at initialization.
 */
package com.drarara.xdi.designer.generation.cli;

import static com.drarara.xdi.designer.generation.cli.TestPackages.execute;
import static com.drarara.xdi.designer.generation.cli.TestPackages.md5;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageValidationShellCommandTest {

	@Test
	void checksTheRules(@TempDir Path dir) throws Exception {
		String line = "validatePackageSource -package \"" + TestPackages.write(dir, TestPackages.PROC) + "\" -md5Rule ";
		PackageValidationShellCommand command = new PackageValidationShellCommand();

		// Both sources match; P-id is mandatory and md-1 is not.
		assertTrue(execute(command, line + "P-id:" + md5(TestPackages.PROC) + ":true;md-1:" + md5(TestPackages.MD)).startsWith("SUCCESS"));
		// P-id has the wrong MD5, and other is mandatory but is not a source of the package.
		String wrong = execute(command, line + "P-id:" + md5("x") + ";other:" + md5("y") + ":true");
		assertTrue(wrong.startsWith("ERROR - validatePackageSource") && wrong.contains("Wrong MD5 checksum for P-id")
				&& wrong.contains("The mandatory source other does not belong"), wrong);
		// A rule with only an id cannot be parsed.
		assertTrue(execute(command, line + "P-id").startsWith("ERROR - Initialization - Invalid md5Rule"));
	}
}
