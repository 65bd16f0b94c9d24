/*
 * Implements a console command that reads a package archive and prints one kind of information
 * from it to the console or to a report file. The information can be a source checksum list, main
 * process names, the manifest, the date, the user, the package id, a `.conf` file or extracted
 * documentation. `execute` clears the parameter fields, parses the line into them, resolves the
 * paths and picks the output stream. `perform` then scans the zip entries once, copies the
 * embedded manifest to a temp file and parses it. For source lists it checks each computed MD5
 * against the manifest before the output is written.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.generation.ant.ManifestMarshallingHelper;
import com.drarara.xdi.designer.generation.ant.PackageManifest;
import com.drarara.xdi.security.zip.ZipSecureFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Registered as a Felix shell command and also exposed as the `stb:extractPackageInfo` function,
 * which goes through `extractPackageInfo(String...)`.
 */
@ShellCommand
@org.osgi.service.component.annotations.Component(property = { 
		"osgi.command.scope=stb", 
		"osgi.command.function=extractPackageInfo" }, 
		service = { org.apache.felix.shell.Command.class },
		enabled = true) 
public class PackageInfoShellCommand implements org.apache.felix.shell.Command {

	// These fields are filled by `CommandAnalyzer` from the matching `-extract`, `-package`,
	// `-outputFile` and `-append` switches. They hold state between `parseLine` and `perform` on
	// this shared instance.
	@ShellCommandParameter(commutator = "extract")
	private String typeExtraction;
	@ShellCommandParameter(commutator = "package")
	private String packageFilePath;
	@ShellCommandParameter(commutator = "outputFile")
	private String reportFile;
	@ShellCommandParameter(commutator = "append")
	private Boolean append;

	// Constant names must match the `-extract` value exactly, because `Type.valueOf` is
	// case-sensitive.
	private enum Type {
		sourceList, 
		mainProcessList, 
		manifest, 
		date, 
		user, 
		packageId, 
		conf, 
		documentation;
	}

	// The result stream `os` is flushed before the status line goes to the console. Exceptions
	// thrown by `perform` are not caught here and reach `execute`, so only a non-OK status prints
	// the Checksum error line.
	private void doExecute(final PrintWriter writer, OutputStream os, PrintStream err) throws Exception {
		IStatus res = perform(os, err);
		os.flush();
		if (res.isOK()) {
			if (reportFile != null) {
				writer.println("SUCCESS - Information generated in" + this.reportFile);
			} else {
				writer.println();
				writer.println("SUCCESS - " + res.getMessage());
			}
			writer.flush();
		} else {
			writer.println("ERROR - Checksum - " + res.getMessage());
			if (res.getException() != null)
				res.getException().printStackTrace(err);
		}
	}

	@Override
	public void execute(final String line, PrintStream out, PrintStream err) {
		// Clears values left over from an earlier call on this same component instance, so a
		// switch omitted now does not keep its old value.
		this.typeExtraction = null;
		this.packageFilePath = null;
		this.reportFile = null;
		this.append = false;
		final PrintWriter writer = new PrintWriter(out);
		try {
			// Strips the command name and the space after it. For example, "extractPackageInfo
			// -package a.zip" becomes "-package a.zip". A line that is only the name makes
			// `substring` throw, and that is reported as a parsing error.
			parseLine(line.trim().substring(getName().length() + 1));
		} catch (final Exception ex) {
			ex.printStackTrace(err);
			writer.println("ERROR - Command Parsing - " + ex.getMessage());
			writer.flush();
			return;
		}
		this.packageFilePath = PathResolver.resolveFileSystemPath(this.packageFilePath);
		this.reportFile = PathResolver.resolveFileSystemPath(this.reportFile);
		// Documentation is unpacked into the `outputFile` folder, so for that type the path is not
		// opened as a report stream and console output is used instead.
		final boolean toReport = (this.reportFile != null) && !Type.documentation.name().equals(this.typeExtraction);
		try {
			if (toReport) {
				try (final OutputStream os = new BufferedOutputStream(
						new FileOutputStream(this.reportFile, append.booleanValue()))) {
					this.doExecute(writer, os, err);
				}
			} else {
				this.doExecute(writer, out, err);
			}
		} catch (Exception ex) {
			writer.println("ERROR - Initialization - " + ex.getMessage());
			writer.flush();
			ex.printStackTrace(err);
			err.flush();
		}
	}

	@Override
	public String getName() {
		return "extractPackageInfo";
	}

	@Override
	public String getShortDescription() {
		return "Generate a checksum for all the sources included in a package";
	}

	@Override
	public String getUsage() {
		return "extractPackageInfo -package <packageFilePath>  "
				+ "-extract [sourceList|mainProcessList|manifest|date|user|packageId|processNames|conf|documentation]"
				+ " [-outputFile <reportFile>]";
	}

	// `CommandAnalyzer.prepare` assigns the annotated fields of this object from the switches in
	// the line.
	private void parseLine(String line) throws Exception {
		final CommandAnalyzer helper = new CommandAnalyzer();
		helper.prepare(this, line);

	}

	private IStatus perform(OutputStream out, PrintStream err) throws Exception {
		if (this.typeExtraction == null) {
			throw new Exception("Missing argument -extract");
		}
		// An unknown value makes `valueOf` throw `IllegalArgumentException`.
		final Type type = Type.valueOf(this.typeExtraction);
		if (type == null) {
			throw new Exception(this.typeExtraction + "not a valid type. Allowed values " + Type.values());
		}
		if ((type == Type.documentation) && (this.reportFile == null)) {
			throw new Exception("The parameter outputFile must be specified to extract documentation");
		}
		final File packageFile = new File(packageFilePath);
		if (!packageFile.exists()) {
			throw new Exception("The package " + packageFilePath + " does not exists.");
		}
		if (!packageFile.isFile()) {
			throw new Exception(packageFilePath + " is not a file.");
		}
		// Prefix stripped from source entry names, so the paths can be compared with the
		// manifest's source paths.
		final IPath srcPath = new Path("___internal___/__src/");
		// Local holder pairing a source path with its hex checksum and, later, its model id taken
		// from the manifest.
		class TmpInfo {
			IPath srcPath;
			String checkSum;
			String modelId;

			TmpInfo(IPath srcPath, byte[] digest) {
				// The relative path is made absolute. For example, "___internal___/__src/a/b.xml"
				// relative to the prefix gives "a/b.xml", stored as "/a/b.xml", and that string is
				// what `findSource` is asked for.
				this.srcPath = srcPath.makeAbsolute();
				this.checkSum = formatChecksum(digest);
			}

			TmpInfo(IPath srcPath, String checkSum) {
				this.srcPath = srcPath;
				this.checkSum = checkSum;
			}

			private String formatChecksum(byte[] digest) {
				String result = "";
				for (int i = 0; i < digest.length; i++) {
					// Adding 0x100 forces three hex digits, and the first is then dropped to keep
					// a zero-padded pair. For example, 0x0a gives 266, which is "10a" and becomes
					// "0a", and 0xff gives 511, which is "1ff" and becomes "ff".
					result += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
				}
				return result;
			}
		}
		final List<TmpInfo> tmpRes = new ArrayList<TmpInfo>();
		// Created before the scan, so the file exists for parsing and deletion even if no manifest
		// entry is found.
		final File tmpManifestFile = File.createTempFile("torrimexDesigner", "manifest");
		boolean containSrc = false;
		final PackageManifest mf;
		try {
			// A single buffer is reused for every copy and digest loop in the scan.
			final byte[] buffer = new byte[1024];
			try (ZipSecureFile zipFile = new ZipSecureFile(packageFile)) {
				final Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
				final MessageDigest digest = MessageDigest.getInstance("MD5");
				while (entries.hasMoreElements()) {
					final ZipArchiveEntry entry = entries.nextElement();
					if (entry.isDirectory())
						continue;
					final String fileName = entry.getName();
					try (final InputStream is = zipFile.getInputStream(entry)) {
						if ((type == Type.sourceList) && fileName.startsWith("___internal___/__src/")) {
							containSrc = true;
							// The digest is shared across entries, so it is reset for each one.
							// `digest()` also resets it after producing the value.
							digest.reset();
							int len;
							while ((len = is.read(buffer)) > 0) {
								digest.update(buffer, 0, len);
							}
							tmpRes.add(new TmpInfo(new Path(fileName).makeRelativeTo(srcPath), digest.digest()));
						}
						if ((type == Type.documentation) && fileName.startsWith("___internal___/doc")) {
							final File folder = new File(this.reportFile);
							if (folder.exists() && !folder.isDirectory()) {
								throw new Exception("The outputFile " + folder.getAbsolutePath() + " is a file.");
							}
							// Drops the "___internal___/doc/html" prefix. For example,
							// "___internal___/doc/html/index.html" becomes "/index.html", which
							// `File(folder, ...)` places directly under the folder.
							String fName = fileName.substring("___internal___/doc/html".length());
							File f = new File(folder, fName);
							final String folderPath = folder.getCanonicalPath();
							final String targetPath = f.getCanonicalPath();
							// A target whose canonical path does not start with the folder path
							// plus a separator is refused, so names containing ".." cannot write
							// outside the folder.
							if (!targetPath.startsWith(folderPath.endsWith(File.separator) ? folderPath
									: folderPath + File.separator)) {
								throw new Exception("The documentation file " + fileName + " is outside of "
										+ folder.getAbsolutePath());
							}
							f.getParentFile().mkdirs();
							try (final OutputStream fos = new BufferedOutputStream(new FileOutputStream(f))) {
								int len;
								while ((len = is.read(buffer)) > 0) {
									fos.write(buffer, 0, len);
								}
							} catch (Exception ex) {
								throw new Exception("Failed do unzip documentation file " + fileName + " into "
										+ f.getAbsolutePath());
							}
						}
						if ((type == Type.conf) && (fileName.endsWith(".conf"))) {
							int len;
							while ((len = is.read(buffer)) > 0) {
								out.write(buffer, 0, len);
							}
							// Only the first `.conf` entry is copied. Returning here closes the
							// zip and deletes the temp manifest, and the manifest is never parsed
							// for this type.
							return new Status(IStatus.OK, "com.zenriza.ui.build", "configuration file extracted");
						}

						if (fileName.equals("___internal___/manifest.xml")) {
							try (final OutputStream fos = new BufferedOutputStream(
									new FileOutputStream(tmpManifestFile))) {
								int len;
								while ((len = is.read(buffer)) > 0) {
									fos.write(buffer, 0, len);
								}
							}
						}
					}
				}
			}
			try (final InputStream fis = new FileInputStream(tmpManifestFile)) {
				mf = ManifestMarshallingHelper.unmarshal(new BufferedInputStream(fis));
			}
			// Documentation entries may already have been written before the manifest says the
			// package has none.
			if ((type == Type.documentation) && !mf.isContainsDocumentation()) {
				throw new Exception("The package " + packageFile.getAbsolutePath() + " does not contains documentation.");
			}
			// `containSrc` can only be true for `sourceList`. For every other type, the rows come
			// from the checksums recorded in the manifest.
			if (!containSrc) {
				// iterate over the manifest content instead
				for (final PackageManifest.SourceEntry source : mf.getSources()) {
					final TmpInfo i = new TmpInfo(new Path(source.getPath()), source.getSourceChecksum());
					i.modelId = source.getSourceId();
					tmpRes.add(i);
				}
			} else {
				// consistency test ..
				for (final TmpInfo i : tmpRes) {
					// Each source found in the archive must appear in the manifest with an equal
					// checksum, otherwise the whole extraction fails and nothing is written.
					final PackageManifest.SourceEntry found = mf.findSource(i.srcPath.toString());
					if (found == null) {
						throw new Exception("The source " + i.srcPath
								+ " does not belong to the manifest. Something is wrong in the package.");
					}
					i.modelId = found.getSourceId();
					if (!found.getSourceChecksum().equals(i.checkSum)) {
						throw new Exception("The checksum for source.id=" + i.modelId
								+ " does not match the computed one. [" + i.checkSum + "]");
					}
				}
			}
		} finally {
			try {
				// Deletion failures are only logged, so they never hide the result or the
				// exception of the scan.
				Files.delete(tmpManifestFile.toPath());
			} catch (Exception ex) {
				ex.printStackTrace(err);
			}
		}

		if (out != null) {
			// the stream stays open: it is the console's when no outputFile is given
			final BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(out));
			try {
				switch (type) {
				case sourceList:
					// Rows are ordered by model id so that repeated runs produce comparable
					// reports.
					Collections.sort(tmpRes,
							(TmpInfo first, TmpInfo second) -> first.modelId.compareTo(second.modelId));
					bos.write("ModelId;Checksum;ModelPath;\n");
					for (TmpInfo i : tmpRes) {
						bos.write(i.modelId);
						bos.write(";");
						bos.write(i.checkSum);
						bos.write(";");
						bos.write(i.srcPath.toString());
						bos.write(";\n");
					}
					break;
				case mainProcessList:
					List<PackageManifest.MainProcess> processes = mf.getDeliveriesProcesses();
					// This sorts the list returned by the manifest in place by process id, and
					// then writes the names separated by ";".
					Collections.sort(processes,
							(PackageManifest.MainProcess first, PackageManifest.MainProcess second) -> first
									.getProcessId().compareTo(second.getProcessId()));
					for (final PackageManifest.MainProcess process : processes) {
						bos.write(process.getName());
						bos.write(";");
					}
					break;
				case manifest:
					// The context class loader is restored in `finally`, so the thread keeps its
					// loader even if marshalling changes it or fails.
					ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
					try {
						ManifestMarshallingHelper.marshal(mf, bos);
					} finally {
						Thread.currentThread().setContextClassLoader(originalLoader);
					}
					break;
				case date:
					bos.write(mf.getGenerationDate().toString());
					break;
				case user:
					bos.write(mf.getUser());
					break;
				case packageId:
					bos.write(mf.getPackageId());
					break;
				// `conf` has already returned, and `documentation` writes its files during the
				// scan, so neither has anything to print here.
				default:
					break;
				}
			} finally {
				// The writer is only flushed here. Closing it would also close `out`.
				bos.flush();
			}
		}
		return new Status(IStatus.OK, "com.zenriza.ui.build", "informations extracted");
	}

	// Entry point for the `osgi.command.function` property. It rebuilds a command line from the
	// separate arguments and passes it to `execute`. Values not starting with "-" are wrapped in
	// double quotes so each is passed as a single quoted token.
	public void extractPackageInfo(String... params) {
		StringBuilder b = new StringBuilder();
		b.append(getName() + " ");
		for (String arg : params) {
			if (arg.startsWith("-")) {
				b.append(arg + " ");
			} else {
				b.append("\"" + arg + "\" ");
			}

		}
		this.execute(b.toString(), System.out, System.err);
	}
}
