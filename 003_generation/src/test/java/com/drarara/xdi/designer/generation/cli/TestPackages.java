/*
 * Writes a package zip by hand with the entries a built package holds, and runs a shell command
 * while capturing its standard output. The manifest's source checksums are computed from PROC and
 * MD, so passing any other procSource to write gives a package whose P.proc fails the checksum
 * check. The command tests share these constants and helpers.
 */
package com.drarara.xdi.designer.generation.cli;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.shell.Command;

/** Packages made by hand (the entries a built package holds) and the console's output of a command. */
final class TestPackages {

	/**
	 * Stored as P.proc in the package; its MD5 is recorded in the manifest.
	 */
	static final String PROC = "<process id=\"P-id\" name=\"P\"/>";
	static final String MD = "<md id=\"md-1\"/>";
	/**
	 * Connection c1 of type JDBC has JDBC.URL=a, which matches the key c1/JDBC.URL in the packaged
	 * P.conf.
	 */
	static final String DELIV = "<delivery id=\"P-id\" configurationCode=\"DEV\"><connection name=\"c1\" type=\"JDBC\">"
			+ "<parameter name=\"JDBC.URL\" value=\"a\"/></connection></delivery>";

	private TestPackages() {
	}

	static String md5(String s) throws Exception {
		// Lowercase hex of the UTF-8 MD5, padded with zeros to 32 digits, because BigInteger drops
		// leading zeros: a digest starting with byte 0x0f prints as 0f…, not f….
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	/** P.pck: delivery P (conf DEV) requiring the module echo of base module echo-base, its two sources, a page of documentation. */
	static Path write(Path dir, String procSource) throws Exception {
		// LinkedHashMap keeps the zip entries in insertion order.
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("P.properties", "conf=DEV\nin.dir=/Proj\n");
		entries.put("P.deliv", DELIV);
		entries.put("P.conf", "c1/JDBC.URL=a\n");
		// The checksums here are always those of PROC and MD, whatever procSource is passed.
		entries.put("___internal___/manifest.xml", "<packageManifest version=\"1.1.2\" type=\"Package\"><packageId>pck-1</packageId>"
				+ "<packageDate>2026-12-10 23:00:00</packageDate><containsDocumentation>true</containsDocumentation>"
				+ "<containsSources>true</containsSources><configurationName>DEV</configurationName><user>alice</user>"
				+ "<mainProcess id=\"P-id\" name=\"P\" deliveryChecksum=\"c\"><requiredModels>md-1</requiredModels>"
				+ "<moduleRequirement><module baseModuleId=\"echo-base\" moduleName=\"echo\"/></moduleRequirement></mainProcess>"
				+ "<source path=\"/Proj/P.proc\" id=\"P-id\" md5Sum=\"" + md5(PROC) + "\"/>"
				+ "<source path=\"/Proj/M.md\" id=\"md-1\" md5Sum=\"" + md5(MD) + "\"/></packageManifest>");
		// procSource is stored here, so any value other than PROC leaves the manifest's checksum
		// stale.
		entries.put("___internal___/__src/Proj/P.proc", procSource);
		entries.put("___internal___/__src/Proj/M.md", MD);
		entries.put("___internal___/doc/html/index.html", "<html/>");
		// Always P.pck in dir, so a second call in the same directory overwrites the first
		// package.
		Path pck = dir.resolve("P.pck");
		// Closing the ZipOutputStream writes the zip's central directory; the file is not a
		// readable zip until then.
		try (OutputStream os = Files.newOutputStream(pck); ZipOutputStream z = new ZipOutputStream(os)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		return pck;
	}

	static String execute(Command command, String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Error output goes to a discarded buffer, so only standard output is returned.
		command.execute(line, new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}
}
