/*
 * Exposes the shell command "betaBuildUberRuntime" as an alias that forwards each call to another
 * Command component, chosen by its component name. It swaps its own name for that component's name
 * and passes the remaining arguments and both streams through unchanged.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.ShellCommand;

import java.io.PrintStream;

import org.apache.felix.shell.Command;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@ShellCommand
@Component(service = Command.class, enabled = true)
public class BetaUberRuntimeShellCommand implements Command {

    /**
     * The target filter binds the one Command whose component.name property matches, so the alias
     * works only while that component is registered.
     */
    @Reference(target = "(component.name=com.drarara.xdi.designer.generation.cli.UberRuntimeShellCommand)")
    Command realCmd;

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // Cuts this command's name off the trimmed line and keeps the leading space of the
        // arguments, e.g. "betaBuildUberRuntime -outputFilePath a.jar" becomes realCmd.getName() +
        // " -outputFilePath a.jar"; the line must therefore start with this name.
        realCmd.execute(realCmd.getName() + line.trim().substring(getName().length()), out, err);
    }

    @Override
    public String getName() {
        return "betaBuildUberRuntime";
    }
    
    @Override
    public String getShortDescription() {
        return "deprecated use buildUberRuntime instead";
    }
    
    @Override
    public String getUsage() {
        return getName()
                + " -outputFilePath <outputFilePath> [-runtimeFolder <runtimeFolder to include the JAR, if not specified, the current runtime will be used>] "
                + "-deliveryList [delivPath1;...;delivPathN] "
                + "[-moduleFolder <moduleFolder>] "
                + "[-runtimeConfiguration <engineParameter.xml>] "
                + "[-log4jConfiguration <runtime log4j.xml> "
                + "[-additionalFolder <folder containing additional files>]]";
    }
}
