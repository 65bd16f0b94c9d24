/*
 * Validates a configuration file against a package archive, as a shell command. Each call to
 * execute resets the parsed option fields, parses the command line into them, resolves the paths,
 * then runs perform. perform reads the package's ".conf" keys, subtracts the keys of the given
 * configuration file, and turns the remainder into a status or a missing-keys file. execute prints
 * that status as a SUCCESS or ERROR line. validateConfFile rebuilds a command line from separate
 * arguments and hands it to execute.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.security.zip.ZipSecureFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

/**
 * Shell command checking that a configuration file provides every externalized key found in the ".conf" entry of a
 * package archive.
 * 
 * Missing keys are either reported in the error message or written to a separate file, merged with or overwriting its
 * content depending on the requested mode.
 */
@ShellCommand
@Component(property = { "osgi.command.scope=stb",
                        "osgi.command.function=validateConfFile", }, service = Command.class, enabled = true)
public class PackageConfigurationValidationShellCommand implements Command {
    // Like the three fields below, this is filled during parseLine from the option named in its
    // annotation, matching the "-package" form shown in getUsage.
    @ShellCommandParameter(commutator = "package")
    private String packagePath;

    @ShellCommandParameter(commutator = "confFile")
    private String configurationFilePath;

    @ShellCommandParameter(commutator = "missingConfFile")
    private String missingConfigurationFilePath;

    // Chooses how an existing missing-keys file is treated. execute sets it to OVERWRITE before
    // parsing, so that is the value when the option is absent.
    @ShellCommandParameter(commutator = "missingConfBehaviour")
    private Mode mode;

    // A new analyzer is created for each call, and it writes the parsed options straight into this
    // instance's fields.
    private void parseLine(final String line) throws Exception {
        final CommandAnalyzer helper = new CommandAnalyzer();
        helper.prepare(this, line);
    }

    @Override
    public void execute(final String line, final PrintStream out, final PrintStream err) {
        // The instance keeps its options in fields, so they are cleared here to stop values from
        // an earlier invocation leaking into this one.
        packagePath = null;
        configurationFilePath = null;
        missingConfigurationFilePath = null;
        mode = Mode.OVERWRITE;
        final PrintWriter writer = new PrintWriter(out);
        try {
            // Drops the command name and the following space, so "validateConfFile -package a.zip"
            // parses as "-package a.zip".
            parseLine(line.trim().substring(getName().length() + 1));
        } catch (final Exception ex) {
            ex.printStackTrace(err);
            writer.println("ERROR - Command Parsing - " + ex.getMessage());
            writer.flush();
            return;
        }
        // Paths are resolved only after parsing succeeds, and the resolved values replace the raw
        // option text used later by perform and in messages.
        this.packagePath = PathResolver.resolveFileSystemPath(packagePath);
        this.configurationFilePath = PathResolver.resolveFileSystemPath(configurationFilePath);
        this.missingConfigurationFilePath = PathResolver.resolveFileSystemPath(missingConfigurationFilePath);

        try {
            final IStatus res = perform();
            if (res.isOK()) {
                writer.println("SUCCESS - " + getName() + " on " + packagePath);
            } else {
                writer.println("ERROR - " + getName() + " on " + packagePath + " :" + res.getMessage());
                if (res.getException() != null) {
                    res.getException().printStackTrace(err);
                }
            }
        } catch (final Exception ex) {
            writer.println("ERROR - Initialization - " + ex.getMessage());
            ex.printStackTrace(err);
            err.flush();
            return;
        } finally {
            writer.flush();
        }
    }

    private IStatus perform() throws Exception {
        if (packagePath == null) {
            throw new Exception("Missing argument -package");
        }
        final File packageFile = new File(packagePath);
        // The package must exist and be a regular file. A directory path is rejected with the same
        // "does not exist" message.
        if (!(packageFile.exists() && !packageFile.isDirectory())) {
            throw new Exception("The package file " + packagePath + " does not exist");
        }
        if (configurationFilePath == null) {
            throw new Exception("Missing argument -confFile");
        }
        final File confFile = new File(configurationFilePath);
        if (!confFile.exists() || confFile.isDirectory()) {
            throw new Exception("The configuration file " + confFile + " does not exist");
        }
        File missingConfigurationFile = null;
        if (missingConfigurationFilePath != null) {
            missingConfigurationFile = new File(missingConfigurationFilePath);
        }
        Map<String, String> packageConfiguration = new HashMap<>();
        try (ZipSecureFile zipFile = new ZipSecureFile(packageFile);) {

            // only the first ".conf" entry of the package is read
            final Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                final ZipArchiveEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    final String fileName = entry.getName();
                    if (fileName.endsWith(".conf")) {
                        try (final InputStream inputStream = zipFile.getInputStream(entry)) {
                            // Package values are parsed with uncomment set, so keys commented out
                            // in the package's ".conf" entry still count as required.
                            packageConfiguration = parseConfiguration(inputStream, true);
                            break;
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            // Any failure while opening the archive or parsing its entry is wrapped, keeping the
            // cause.
            throw new Exception("Unable to read package", ex);
        }
        final Map<String, String> providedConf = parseConfiguration(new BufferedInputStream(new FileInputStream(confFile)), false);
        // The required keys are whatever the package lists minus what the configuration file
        // provides. Example: package {a, b, c} and configuration {a} leave {b, c}.
        final HashMap<String, String> missingKeys = new HashMap<>(packageConfiguration);
        missingKeys.keySet().removeAll(providedConf.keySet());
        if (missingKeys.size() > 0) {
            if (missingConfigurationFile != null) {
                missingConfigurationFile.getParentFile().mkdirs();
                Map<String, String> toSave = null;
                switch (mode) {
                    // In MERGE mode, keys already present in the existing missing-keys file are
                    // removed, so only new ones are appended. Example: missing {b, c} with file
                    // {b} appends just c.
                    case MERGE:
                        if (missingConfigurationFile.exists()) {
                            toSave = parseConfiguration(new BufferedInputStream(new FileInputStream(missingConfigurationFile)), false);
                            missingKeys.keySet().removeAll(toSave.keySet());
                        }
                        toSave = missingKeys;
                        break;
                    case OVERWRITE:
                        toSave = missingKeys;
                        break;
                    default:
                        throw new IllegalStateException("missing implementation for " + mode);
                }
                saveProperties(toSave, missingConfigurationFile);
                // When the keys are written to a file, the error message names that file instead
                // of listing the keys.
                return new Status(IStatus.ERROR, "com.zenriza.ui.build", "The configuration file " + configurationFilePath
                        + " does not contain the keys generated in " + missingConfigurationFilePath);
            }
            // Keys are joined with commas in HashMap iteration order, which follows no particular
            // sequence. Example: {b, c} gives "b,c" or "c,b".
            final StringBuilder b = new StringBuilder();
            for (final String s : missingKeys.keySet()) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(s);
            }
            return new Status(IStatus.ERROR, "com.zenriza.ui.build",
                    "The configuration file " + configurationFilePath + " does not contain the following keys :" + b.toString());
        } else {
            return Status.OK_STATUS;
        }
    }

    private void saveProperties(final Map<String, String> toSave, final File missingConfigurationFile) throws Exception {
        try (final BufferedWriter pw = new BufferedWriter(
                new PrintWriter(new FileWriter(missingConfigurationFile, mode == Mode.MERGE)));) {
            // When appending to a non-empty file, a line break is written first so the first new
            // entry does not join the file's last line.
            if (mode == Mode.MERGE && missingConfigurationFile.length() > 0) {
                pw.newLine();
            }
            for (final Map.Entry<String, String> entry : toSave.entrySet()) {
                // Each entry is written as key=value followed by the platform line separator.
                pw.write(entry.getKey() + "=" + entry.getValue() + System.getProperty("line.separator"));
            }
        } catch (final Exception ex) {
            throw new Exception("Failed to write missing properties file " + missingConfigurationFile, ex);
        }
    }

    /**
     * Reads "key=value" lines; when uncomment is set, leading '#' characters are stripped so that commented keys are
     * read too.
     */
    private Map<String, String> parseConfiguration(final InputStream is, final boolean uncomment) throws Exception {
        final Map<String, String> cc = new HashMap<>();
        try (BufferedReader reder = new BufferedReader(new InputStreamReader(is));) {
            String line = null;
            while ((line = reder.readLine()) != null) {
                // Lines without '=' are ignored entirely. When uncomment is false, lines starting
                // with '#' are ignored too.
                if (line.contains("=")) {
                    if (uncomment) {
                        // Every leading '#' is removed, so "##key=v" is read as key "key" with
                        // value "v".
                        while (line.startsWith("#")) {
                            line = line.substring(1);
                        }
                    }
                    if (!line.startsWith("#")) {
                        // String.split drops trailing empty strings, so "key=" yields one element
                        // and is stored with an empty value.
                        final String[] p = line.split("=");
                        cc.put(p[0], p.length < 2 ? "" : p[1]);
                    }
                }
            }
        }
        return cc;
    }

    @Override
    public String getName() {
        return "validateConfFile";
    }

    @Override
    public String getShortDescription() {
        return "validate the given configuration against a package(ie. check all externalized values in the package are provided)";
    }

    @Override
    public String getUsage() {
        return "validateConfFile -package <packageFilePath> -confFile <configurationFilePath> [-missingConfFile <missingCnfigurationFilePath>]";
    }

    // Builds a command line from separate arguments: option names pass through, and every other
    // value is wrapped in double quotes. Example: ("-package", "a b.zip") becomes validateConfFile
    // -package "a b.zip". Output goes to the system streams.
    public void validateConfFile(final String... params) {
        final StringBuilder b = new StringBuilder();
        b.append(getName() + " ");
        for (final String s : params) {
            if (s.startsWith("-")) {
                b.append(s + " ");
            } else {
                b.append("\"" + s + "\" ");
            }
        }
        execute(b.toString(), System.out, System.err);
    }

    // MERGE keeps an existing missing-keys file and adds only keys not already listed. OVERWRITE
    // replaces its content with the current missing keys.
    public enum Mode {
        MERGE,
        OVERWRITE,
        ;
    }
}
