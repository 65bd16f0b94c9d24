/*
 * Registers the "buildPackage" shell command, which builds one package from one or more workspace
 * processes. execute clears the parameter fields, lets CommandAnalyzer fill them from the command
 * line and resolves the output path. perform then turns those fields into an option map (process
 * paths, output name and folder, a fresh package id, include flags) and runs the
 * "package.multiProc" Ant action through ExecuteAnt. It runs under the requested evaluation
 * configuration and restores the previous one afterwards. The parameter fields are instance state
 * that every execute call rewrites.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.ExecuteAnt;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

@Component(service = Command.class, property = {"osgi.command.scope=stb",
        "osgi.command.function=buildPackage"}, enabled = true)
@ShellCommand
public class PackageShellCommand implements Command {

    // Not a shell parameter; perform sets it to the Ant action name just before running the build.
    private String antActionType;
    @ShellCommandParameter(commutator = "package")
    private String packageOutputPath;
    @ShellCommandParameter(commutator = "mainProcessWorkspacePath")
    private String mainProcessWorkspacePath;
    @ShellCommandParameter(commutator = "conf")
    private String confName;
    // Null means the option was not given; only Boolean.TRUE turns the feature on.
    @ShellCommandParameter(commutator = "includeSources")
    private Boolean includeSources = null;
    @ShellCommandParameter(commutator = "includeDocumentation")
    private Boolean includeDocumentation = null;

    public PackageShellCommand() {

    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // Reset every field before parsing so values from an earlier call on this same instance
        // cannot leak into this one; confName falls back to "default".
        this.antActionType = null;
        this.packageOutputPath = null;
        this.confName = "default";
        this.includeSources = null;
        this.mainProcessWorkspacePath = null;
        this.includeDocumentation = null;

        PrintWriter writer = new PrintWriter(out);

        try {
            // Drops the command name and the space after it, e.g. "buildPackage -conf x" becomes
            // "-conf x"; a bare "buildPackage" makes substring throw, which is reported as a
            // parsing error.
            parseLine(line.trim()
                    .substring(getName().length() + 1));
        } catch (Exception ex) {
            ex.printStackTrace(err);
            writer.println("\nERROR - Command Parsing - " + ex.getMessage());
            writer.flush();

            return;
        }

        // Maps a "WKS:/" prefix onto the workspace directory; a null output path stays null and
        // perform then names the package after the first process.
        this.packageOutputPath = PathResolver.resolveFileSystemPath(this.packageOutputPath);
        try {
            IStatus res = perform(out, err);
            if (res.isOK()) {
                writer.println("SUCCESS - BuildPackage " + this.packageOutputPath);
            } else {
                // Only the first child's message is printed for a multi-status result.
                if (res.isMultiStatus()) {
                    res = res.getChildren()[0];
                }
                writer.println("ERROR - Generation - " + res.getMessage());
                if (res.getException() != null) {
                    res.getException()
                            .printStackTrace(err);
                }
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

    // Builds the Ant options from the parsed fields and runs the multi-process package build;
    // throws if no process path was given or two processes share a base name.
    private IStatus perform(PrintStream out, PrintStream err) throws Exception {

        if (mainProcessWorkspacePath == null) {
            throw new Exception("Missing mainProcessWorkspacePath argument");
        }

        StringBuilder pathList = new StringBuilder();
        HashSet<String> fileNames = new HashSet<>();
        String defaultDelivName = null;
        for (String s : mainProcessWorkspacePath.split("\\|")) {

            PathResolver.WkspPathLocation srcLocation = PathResolver.resolveWorkspaceRelativePath(s);
            pathList.append(srcLocation.getSourceFile()
                    .toURL()
                    .getFile());
            pathList.append("|");
            pathList.append(srcLocation.getPath()
                    .toString());
            pathList.append(";");

            String fileName = srcLocation.getSourceFile()
                    .getName();
            // Strips only the last extension, e.g. "a.b.proc" gives "a.b"; a name without a dot is
            // kept whole.
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            // Base names must be unique even across different projects; the first one becomes the
            // default package name.
            if (fileNames.add(fileName)) {
                if (defaultDelivName == null) {
                    defaultDelivName = fileName;
                }
            } else {
                throw new CoreException(new Status(IStatus.ERROR, "com.zenriza.ui.build.launchers",
                        "Multiple processes with the name " + fileName
                                + ". A Package does not support having multiples process with the same name."));
            }
        }

        HashMap<String, String> options = new HashMap<>();

        options.put("package.multiProc.paths", pathList.toString());
        if (this.packageOutputPath != null) {
            // The check has no dot, so "out" becomes "out.pck" while "outpck" is kept as is.
            if (!this.packageOutputPath.endsWith("pck")) {
                this.packageOutputPath = this.packageOutputPath + ".pck";
            }

            // Creates the output folder up front and passes it and the file name as separate
            // options.
            File outputFile = new File(this.packageOutputPath);
            outputFile.getParentFile()
                    .mkdirs();
            options.put("com.zenriza.launchers.configurations.packageOutputFolder",
                    outputFile.getParentFile()
                            .getAbsolutePath());
            options.put("com.zenriza.launchers.configurations.packageOutputName", outputFile.getName());
            // The configuration name is the output file name without ".pck", e.g. "my.pck" gives
            // "my" and "outpck" stays "outpck".
            String confFileName = outputFile.getName();
            if (confFileName.endsWith(".pck")) {
                confFileName = confFileName.substring(0, confFileName.lastIndexOf("."));
            }
            options.put("com.zenriza.launchers.configurations.packageOutputConfName", confFileName);
        } else {
            // Without an output path no folder option is set, and the name comes from the first
            // process, e.g. "a.pck".
            options.put("com.zenriza.launchers.configurations.packageOutputName", defaultDelivName + ".pck");
            options.put("com.zenriza.launchers.configurations.packageOutputConfName", defaultDelivName);
        }

        options.put("package.multiProc.paths", pathList.toString());
        // A new random id is generated on every run, so two builds of the same sources get
        // different package ids.
        options.put("package.multiProc.packageId",
                UUID.randomUUID()
                        .toString());
        // Anything other than TRUE, including null, writes "false"; sources are always given an
        // explicit value.
        if (this.includeSources == Boolean.TRUE) {
            options.put("package.includeSources", "true");
        } else {
            options.put("package.includeSources", "false");
        }

        this.antActionType = "package.multiProc";

        // Unlike sources, the documentation option is only added when it is true.
        if (this.includeDocumentation == Boolean.TRUE) {
            options.put("package.multiProc.generateDocumentation", "true");
        }

        IEvaluationConfigurationService evalService = E4InjectorHelper.getService(IEvaluationConfigurationService.class);
        // Saved so the finally block can put the evaluation configuration back once the build
        // ends.
        String previousConfName = evalService.getCurrentConfigurationName();
        try {
            // confName starts as "default", so the configuration is switched unless the parsed
            // value is empty.
            if (this.confName != null && !this.confName.isEmpty()) {
                evalService.setCurrentConfigurationName(this.confName, false);
            }

            ExecuteAnt ant = new ExecuteAnt(null);
            return ant.run(this.antActionType,
                    IGenerationService.EnvironmentInitializer.of(options, null),
                    Platform.inDebugMode() ? LoggingConfigurationHelper
                            .createLoggingConfiguration(E4InjectorHelper
                                            .getService(IGenerationService.LoggingConfigurationFactory.class),
                                    out,
                                    err) : null);
        } finally {
            // Runs whether the build returns or throws, so the shell never stays on the command's
            // configuration.
            evalService.setCurrentConfigurationName(previousConfName,
                    false);
        }
    }

    @Override
    public String getName() {
        return "buildPackage";
    }

    @Override
    public String getShortDescription() {
        return "build a Package from one or multiple processes";
    }

    @Override
    public String getUsage() {
        return "buildPackage -mainProcessWorkspacePath <sourceFilePathInWksp1|...> [-package <outputPackageFilePath>] "
                + "[-conf <confName>] [-includeSources <true|false>] [-includeDocumentation <true|false>]";
    }

    // Entry point named by osgi.command.function; flags are appended raw and values quoted so
    // spaces survive, e.g. ("-conf", "my conf") gives: buildPackage -conf "my conf".
    public void buildPackage(String... params) {
        StringBuilder b = new StringBuilder();
        b.append(getName() + " ");

        for (String s : params) {
            if (s.startsWith("-")) {
                b.append(s + " ");
            } else {
                b.append("\"" + s + "\" ");
            }
        }

        execute(b.toString(), System.out, System.err);
    }

    // Hands this object and the argument text to CommandAnalyzer; parse errors surface as
    // exceptions caught by execute.
    private void parseLine(String line) throws Exception {
        CommandAnalyzer helper = new CommandAnalyzer();
        helper.prepare(this, line);
    }
}
