/*
 * Implements the shell command "build", which runs an Ant action through ExecuteAnt for one or
 * more workspace process sources. execute clears the fields of the previous call and lets
 * CommandAnalyzer fill the annotated fields from the line. It then calls perform and reports the
 * resulting status on out, with stack traces on err. perform splits the source list on ';',
 * rejects duplicate file names, and takes a single-process or multi-process branch. In each branch
 * buildType is mapped to an Ant action and an options map. The parsed values live in instance
 * fields, so calls on the same instance overwrite each other's state.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.ExecuteAnt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.component.annotations.Component;

@ShellCommand
@Deprecated
@Component(property = { "osgi.command.scope=stb", "osgi.command.function=build" }, service = { Command.class }, enabled = true)
public class BuildShellCommand implements Command {

    // Not a parameter; perform derives it from buildType just before running Ant.
    private String antActionType;

    // Position 0 is the build type and position 1 is this ';'-separated list of workspace paths.
    @ShellCommandParameter(position = 1)
    private String sourcePath;

    @ShellCommandParameter(commutator = "target")
    private String outputFolder;

    @ShellCommandParameter(commutator = "targetName")
    private String outputName;

    @ShellCommandParameter(position = 0)
    private String buildType;

    @ShellCommandParameter(commutator = "conf")
    private String confName;

    // Left null when -sources is absent; perform treats anything but Boolean.TRUE as "false".
    @ShellCommandParameter(commutator = "sources")
    private Boolean includeSources = null;

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        /* reset attributes left over from a previous call */
        this.antActionType = null;
        this.buildType = null;
        this.confName = null;
        this.includeSources = null;
        this.outputFolder = null;
        this.outputName = null;
        this.sourcePath = null;

        PrintWriter writer = new PrintWriter(out);
        try {
            // The +1 also drops the space after the name, e.g. "build package p/x.proc" is parsed
            // as "package p/x.proc"; parse errors are printed and end the call before anything is
            // built.
            parseLine(line.trim().substring(getName().length() + 1));
        } catch (Exception ex) {
            ex.printStackTrace(err);
            writer.println(Messages.BuildShellCommand_0 + ex.getMessage());
            writer.flush();
            return;
        }
        try {
            IStatus res = perform();
            // On success the build type is echoed; otherwise the status message is shown and any
            // attached exception goes to err.
            if (res.isOK()) {
                writer.println(Messages.BuildShellCommand_1 + buildType);
            } else {
                writer.println(Messages.BuildShellCommand_2 + res.getMessage());
                if (res.getException() != null) {
                    res.getException().printStackTrace(err);
                }
            }
        } catch (Exception ex) {
            writer.println(Messages.BuildShellCommand_3 + ex.getMessage());
            writer.flush();

            ex.printStackTrace(err);
            err.flush();
            return;
        } finally {
            if (writer != null) {
                // The writer wraps out and is flushed but never closed, so the caller's stream
                // stays open.
                writer.flush();
            }
        }
    }

    private IStatus perform() throws Exception {
        if (sourcePath == null) {
            throw new Exception(Messages.BuildShellCommand_4);
        }

        // generating <sourceFilePathInFileSystem1|sourceFilePathInWksp1>;...;<sourceFilePathInFileSystemN|sourceFilePathInWkspN>
        StringBuilder pathList = new StringBuilder();
        HashSet<String> fileNames = new HashSet<>();
        String defaultDelivName = null;
        int count = 0;
        // "a/x.proc;b/y.proc" gives two entries and count 2, and pathList becomes
        // "<file1>|a/x.proc;<file2>|b/y.proc;" with a trailing ';'.
        for (String singlePath : sourcePath.split(";")) {
            PathResolver.WkspPathLocation srcLocation = PathResolver.resolveWorkspaceRelativePath(singlePath);
            pathList.append(srcLocation.getSourceFile().toURL().getFile());
            pathList.append("|");
            pathList.append(srcLocation.getPath());
            pathList.append(";");

            // Uniqueness is checked on the last segment only, so a/x.proc and b/x.proc clash even
            // though they sit in different folders.
            if (!fileNames.add(srcLocation.getURI().lastSegment())) {
                throw new CoreException(new Status(IStatus.ERROR, "com.zenriza.ui.build.launchers", "Multiple processes with the name " + srcLocation.getURI().lastSegment() + ". A Package does not support having multiples process with the same name.")); //$NON-NLS-1$
            }

            if (defaultDelivName == null) {
                // Only the first source names the default package, e.g. "x.proc" gives "x".
                defaultDelivName = srcLocation.getURI().trimFileExtension().lastSegment();
            }
            count++;
        }

        HashMap<String, String> options = new HashMap<>();
        if (includeSources == Boolean.TRUE) {
            options.put("package.includeSources", "true");

        } else {
            options.put("package.includeSources", "false");
        }

        // split always returns at least one element, so this branch means exactly one source.
        if (count <= 1) {
            /* parameters building for a single indy/xdi process */
            URI sourceURI = URI.createPlatformResourceURI(sourcePath, true);

            if (buildType == null) {
                throw new Exception("Missing buidType argument");
            } else if (buildType.equals("package")) {
                antActionType = "package.full.create";
            } else if (buildType.equals("delivery")) {
                antActionType = "delivery.procToDeliv";
            } else if (buildType.equals("packageWithDocumentation")) {
                antActionType = "package.full.create.doc";
            } else {
                throw new Exception("buildType " + buildType + " invalid value"); //$NON-NLS-1$
            }

            // In the single-process branch, an output name is applied only when an output folder
            // is also given.
            if (outputFolder != null) {
                options.put("com.zenriza.launchers.configurations.packageOutputFolder", outputFolder);

                if (this.outputName != null) {
                    options.put("com.zenriza.launchers.configurations.packageOutputName", outputName);
                }
            }

            IEvaluationConfigurationService evalService = (IEvaluationConfigurationService) E4InjectorHelper.getService(IEvaluationConfigurationService.class);
            // The current evaluation configuration is global, so its name is saved here and
            // restored in finally, even if Ant fails.
            String previousConfName = evalService.getCurrentConfigurationName();
            try {
                // A null or empty confName leaves the current configuration in place.
                if (this.confName != null && !this.confName.isEmpty()) {
                    evalService.setCurrentConfigurationName(this.confName, false);
                }
                ExecuteAnt ant = new ExecuteAnt(sourceURI);
                IStatus res = ant.run(antActionType, IGenerationService.EnvironmentInitializer.of(options, null), null);
                return res;
            } finally {
                evalService.setCurrentConfigurationName(previousConfName, false);
            }
        } else {
            /* parameters building for multi indy/xdi process package */

            options.put("package.multiProc.paths", pathList.toString());

            if (outputFolder != null) {
                options.put("com.zenriza.launchers.configurations.packageOutputFolder", outputFolder);
            }

            // Without -targetName the package is named after the first source, e.g. "x.pck".
            options.put("com.zenriza.launchers.configurations.packageOutputName", this.outputName != null ? this.outputName : defaultDelivName + ".pck");

            /* Set configuration name */
            options.put("com.zenriza.launchers.configurations.packageOutputConfName", this.confName);

            options.put("package.multiProc.paths", pathList.toString());
            // Each call gets a fresh random package id.
            options.put("package.multiProc.packageId", UUID.randomUUID().toString());

            if (includeSources == Boolean.TRUE) {
                options.put("package.includeSources", "true");
            } else {
                options.put("package.includeSources", "false");
            }

            // "package" keeps package.multiProc, "delivery" replaces it, and
            // "packageWithDocumentation" keeps it but adds the documentation flag.
            this.antActionType = "package.multiProc";
            if (buildType == null) {
                throw new Exception("Missing buidType argument");
            } else if (this.buildType.equals("package")) {
                // NOP
            } else if (this.buildType.equals("delivery")) {
                antActionType = "delivery.procToDeliv";
            } else if (this.buildType.equals("packageWithDocumentation")) {
                options.put("package.multiProc.generateDocumentation", "true");
            } else {
                throw new Exception(Messages.bind(Messages.BuildShellCommand_23, "buildType ", buildType)); //$NON-NLS-1$
            }

            IEvaluationConfigurationService evalService = (IEvaluationConfigurationService) E4InjectorHelper.getService(IEvaluationConfigurationService.class);
            String previousConfName = evalService.getCurrentConfigurationName();
            try {
                if (this.confName != null && !this.confName.isEmpty()) {
                    evalService.setCurrentConfigurationName(this.confName, false);
                }
                // No source URI is given, since the sources travel in package.multiProc.paths.
                ExecuteAnt ant = new ExecuteAnt(null);
                IStatus res = ant.run(antActionType, IGenerationService.EnvironmentInitializer.of(options, null), null);
                return res;
            } finally {
                evalService.setCurrentConfigurationName(previousConfName, false);
            }
        }
    }

    @Override
    public String getName() {
        return "build";
    }

    @Override
    public String getShortDescription() {
        return Messages.BuildShellCommand_25;
    }

    @Override
    public String getUsage() {
        return getName()
                + " [delivery|package|packageWithDocumentation] <sourceFilePathInWksp1;...> [-target <folderInFileSystem>] [-conf <confName>] [-sources <includeSources>]";
    }

    // Builds a command line for callers outside the shell: params starting with '-' stay bare and
    // the rest are quoted. For example ("package","a/x.proc","-target","out") gives: build
    // "package" "a/x.proc" -target "out". The result is then run with System.out and System.err.
    public void build(String... params) {
        StringBuilder b = new StringBuilder();
        b.append(getName() + " ");
        for (String param : params) {
            if (param.startsWith("-")) {
                b.append(param + " ");
            } else {
                b.append("\"" + param + "\" ");
            }
        }
        execute(b.toString(), System.out, System.err);
    }

    private void parseLine(String line) throws Exception {
        CommandAnalyzer helper = new CommandAnalyzer();
        // The analyzer gets this instance and the line; perform then reads the annotated fields
        // that it set.
        helper.prepare(this, line);
    }
}
