/*
 * Builds a delivery from a hand-made package in substitution mode and checks the module
 * verification. The value b from the conf file replaces the packaged a, while the delivery keeps
 * configurationCode DEV. A module whose descriptor names a different base module is refused with
 * an initialization error.
 */
package com.drarara.xdi.designer.generation.cli;

import static com.drarara.xdi.designer.generation.cli.TestPackages.execute;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryShellCommandTest {

	@Test
	void substitutesAndVerifiesModules(@TempDir Path dir) throws Exception {
		Path conf = Files.writeString(dir.resolve("PROD.conf"), "c1/JDBC.URL=b\n");
		Path modules = Files.createDirectories(dir.resolve("modules/echo"));
		// The base module id echo-base matches the requirement in the package manifest written by
		// TestPackages.
		Files.writeString(modules.resolve("module_descriptor.properties"), "baseModule.id=echo-base\nbaseModule.version=1\n");
		Path out = dir.resolve("out");
		String line = "buildDelivery -package \"" + TestPackages.write(dir, TestPackages.PROC) + "\" -buildmode substitution -confFile \""
				+ conf + "\" -outputFolder \"" + out + "\" -verifyModules \"" + modules.getParent() + "\"";
		DeliveryShellCommand command = new DeliveryShellCommand();

		assertTrue(execute(command, line).startsWith("SUCCESS - Built Deliveries in " + out));
		String deliv = Files.readString(out.resolve("P.deliv"));
		assertTrue(deliv.contains("value=\"b\"") && deliv.contains("configurationCode=\"DEV\""), deliv);

		// The same command line is run again after the descriptor is rewritten with another base,
		// so only the module check changes.
		Files.writeString(modules.resolve("module_descriptor.properties"), "baseModule.id=other\n");
		String refused = execute(command, line);
		assertTrue(refused.startsWith("ERROR - Initialization - The module echo is based on other, the package requires echo-base"), refused);
	}
}
