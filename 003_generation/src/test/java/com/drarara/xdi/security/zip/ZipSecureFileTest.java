/*
 * Builds a zip with one ordinary entry and two whose names climb out of the target folder, then
 * opens it with ZipSecureFile. safeCreateOutputFile must return the canonical file under the
 * folder for the ordinary entry and throw IOException for both escaping ones.
 */
package com.drarara.xdi.security.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipSecureFileTest {

	@Test
	void refusesEntriesOutsideTheFolder(@TempDir Path dir) throws Exception {
		File zip = dir.resolve("p.pck").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			// "../evil.sh" leaves the folder at once, while "a/../../evil2.sh" first enters a and
			// then climbs two levels, ending outside.
			for (String name : new String[] { "a/P.properties", "../evil.sh", "a/../../evil2.sh" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write('x');
				out.closeEntry();
			}
		}
		File folder = dir.resolve("out").toFile();
		try (ZipSecureFile z = new ZipSecureFile(zip)) {
			// The expected file is canonical, and the folder "out" does not need to exist for the
			// mapping.
			assertEquals(new File(folder, "a/P.properties").getCanonicalFile(), z.safeCreateOutputFile(folder, z.getEntry("a/P.properties")));
			assertThrows(IOException.class, () -> z.safeCreateOutputFile(folder, z.getEntry("../evil.sh")));
			assertThrows(IOException.class, () -> z.safeCreateOutputFile(folder, z.getEntry("a/../../evil2.sh")));
		}
	}
}
