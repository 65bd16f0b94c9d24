/*
 * Registers the "validatePackageSource" shell command, which checks a built package against
 * expected source checksums. execute clears the fields, parses the command line and resolves the
 * package path. perform reads the md5Rule argument into a checksum per model id plus a set of
 * mandatory ids, and copies the package's internal manifest out of the zip into a temporary file.
 * It unmarshals that file into a PackageManifest and adds one error status per checksum mismatch
 * and per mandatory id missing from the manifest. execute joins the error messages into a single
 * line.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

@Component(service = Command.class, property = {"osgi.command.scope=stb",
        "osgi.command.function=validatePackageSource"}, enabled = true)
@ShellCommand
public class PackageValidationShellCommand implements Command {

    // Plug-in id attached to every status this command creates.
    private static final String BUILD_UI_BUNDLE_NAME ="com.zenriza.ui.build";

    @ShellCommandParameter(commutator = "package")
    private String packagePath;

    @ShellCommandParameter(commutator = "md5Rule")
    private String md5Rule;

    public PackageValidationShellCommand() {
    }

    private void parseLine(String line) throws Exception {
        CommandAnalyzer helper = new CommandAnalyzer();
        helper.prepare(this, line);
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // Cleared before parsing so a value from an earlier call cannot satisfy the
        // required-argument checks.
        this.packagePath = null;
        this.md5Rule = null;

        PrintWriter writer = new PrintWriter(out);

        try {
            parseLine(line.trim().substring(getName().length() + 1));
        } catch (Exception ex) {
            ex.printStackTrace(err);
            writer.println("ERROR - Command Parsing - " + ex.getMessage());
            writer.flush();
            return;
        }

        this.packagePath = PathResolver.resolveFileSystemPath(this.packagePath);

        try {
            IStatus res = perform(err);
            // perform returns a MultiStatus or throws, so the cast holds; the line reads like
            // "failed for models :Wrong MD5 checksum for m1," with a trailing comma.
            if (!res.isOK()) {
                StringBuilder b = new StringBuilder();
                for (IStatus s : ((MultiStatus) res).getChildren()) {
                    b.append(s.getMessage());
                    b.append(",");
                }
                writer.println("ERROR - validatePackageSource on " + this.packagePath + " failed for models :" + b
                        .toString());
                if (res.getException() != null) {
                    res.getException().printStackTrace(err);
                }
            } else {
                writer.println("SUCCESS - validatePackageSource on " + this.packagePath);
            }
        } catch (Exception ex) {
            writer.println("ERROR - Initialization - " + ex.getMessage());
            writer.flush();
            ex.printStackTrace(err);
            err.flush();
        } finally {
            writer.flush();
        }
    }

    private IStatus perform(PrintStream err) throws Exception {
        if (this.packagePath == null) {
            throw new Exception("Missing argument -package");
        }
        File packageFile = new File(this.packagePath);

        // The path must name an existing regular file, not a folder.
        if (!packageFile.exists() || packageFile.isDirectory()) {
            throw new Exception("The package file " + this.packagePath + " does not exist");
        }
        if (this.md5Rule == null) {
            throw new Exception("Missing argument -md5Rule");
        }
        // Parse rules.

        HashMap<String, String> md5Rules = new HashMap<>();
        Set<String> mandatoryFiles = new HashSet<>();
        // Rules are ';'-separated "id:md5[:mandatory]", e.g. "m1:abc;m2:def:true" maps m1 to abc
        // and m2 to def and makes only m2 mandatory; an empty string or "m1" alone fails the part
        // count.
        String[] rules = this.md5Rule.split(";");
        for (String r : rules) {
            String[] p = r.split(":");

            if (p.length < 2 || p.length > 3) {
                throw new Exception("Invalid md5Rule " + r);
            }

            // A repeated id is rejected even when both rules give the same checksum.
            String old = md5Rules.put(p[0], p[1]);
            if (old != null) {
                throw new Exception("The md5Rule cannot define multiple values for the same modelId (" + p[0]+")");
            }
            if (p.length > 2) {
                String mandatory = p[2];
                // Only the exact lowercase words are accepted, so "TRUE" is a syntax error.
                if (!mandatory.equals("true") && !mandatory.equals("false")) {
                    throw new Exception(
                            "Wrong rule syntax on " + r + ". The mandatory value must be true or false.");
                }
                if (Boolean.parseBoolean(mandatory)) {
                    mandatoryFiles.add(p[0]);
                }
            }
        }

        PackageManifest mf;
        // Extract manifest.
        File tmpManifestFile = File.createTempFile("torrimexDesigner", "manifest");

        try {
            // If the zip has no manifest entry, the temporary file stays empty when it is
            // unmarshalled.
            byte[] buffer = new byte[1024];

            try (ZipSecureFile zipFile = new ZipSecureFile(packageFile)) {
                Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();

                    // Folder entries carry no data and are skipped.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String fileName = entry.getName();

                        // Copy the package manifest to the temporary file.
                        if (fileName.equals("___internal___/manifest.xml")) {
                            // Each copy opens the temporary file afresh and truncates it, so only
                            // the last matching entry's content is kept.
                            try (final OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmpManifestFile))) {
                                try (final InputStream inputStream = zipFile.getInputStream(entry)) {
                                    int len;
                                    // Copies in 1 KB chunks until read reports the end of the
                                    // stream.
                                    while ((len = inputStream.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                            }
                        }
                }
            }

            // Restored in the finally block so the thread keeps the context class loader it had
            // before unmarshalling.
            ClassLoader ccl = Thread.currentThread().getContextClassLoader();

            try {
                try (final InputStream fis = new BufferedInputStream(new FileInputStream(tmpManifestFile))) {
                    mf = ManifestMarshallingHelper.unmarshal(fis);
                }
            } finally {
                try {
                    // The temporary file is deleted whether or not unmarshalling worked; a failed
                    // delete is only logged.
                    Files.delete(tmpManifestFile.toPath());
                } catch (IOException e) {
                    e.printStackTrace(err);
                }
                Thread.currentThread().setContextClassLoader(ccl);
            }
        } catch (Exception ex) {
            // Any failure from the zip scan through unmarshalling is reported under one message,
            // with the cause chained.
            throw new Exception("Unable to read package manifest", ex);
        }

        // An empty MultiStatus counts as OK; each ERROR child added below makes the result fail.
        MultiStatus ms = new MultiStatus(BUILD_UI_BUNDLE_NAME, 0, "", null);

        Set<String> entriesIds = new HashSet<>();
        // Check if the entries md5 are correct.
        for (PackageManifest.SourceEntry e : mf.getSources()) {
            // Every manifest id is recorded for the mandatory check; sources without a rule are
            // not checked, and rules naming absent ids are ignored unless mandatory.
            entriesIds.add(e.getSourceId());
            String md5 = md5Rules.get(e.getSourceId());
            if(md5 !=null){
                // Checksums are compared as exact, case-sensitive strings.
                if (!md5.equals(e.getSourceChecksum())) {
                    ms.add(new Status(IStatus.ERROR,BUILD_UI_BUNDLE_NAME,"Wrong MD5 checksum for "+e.getSourceId()));
                }
            }

        }

        // A mandatory id fails when no manifest source carries it, whatever its checksum.
        for(String e : mandatoryFiles){
            if(!entriesIds.contains(e)){
                ms.add(new Status(IStatus.ERROR,BUILD_UI_BUNDLE_NAME,"The mandatory source "+e+" does not belong to the package"));
            }
        }

        return ms;
    }

    @Override public String getName() {
        return "validatePackageSource";
    }

    @Override public String getShortDescription() {
        return "validate the sources in the package";
    }

    @Override public String getUsage() {
        return "validatePackageSource -package <packageFilePath> "
                + "-md5Rule modelId:md5Checksum[:<mandatory>][;...]";
    }

    // Builds the same command line as the shell would receive, quoting values, and runs it against
    // the system streams.
    public void validatePackageSource(String... params) {
        StringBuilder b = new StringBuilder();
        b.append(getName() + " ");

        for (String s : params) {
            if (s.startsWith("-")) {
                b.append(s + " ");
            } else {
                b.append("\"" + s + "\" ");
            }
        }
        this.execute(b.toString(), System.out, System.err);
    }
}
