/*
 * Shell command that finds a saved Eclipse launch configuration of the package launcher type by
 * name and runs it through the Ant target package.multiProc. execute parses the single positional
 * argument into launchConfigurationName, calls perform and prints a success or error line built
 * from Messages. launch rebuilds a command line from its varargs and forwards it to execute.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.generation.AntLaunchHelper;
import com.drarara.xdi.designer.generation.ExecuteAnt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.osgi.service.component.annotations.Component;

@ShellCommand
@Component(service = Command.class, //  
    property = {//
        "osgi.command.scope=torrimex", //
        "osgi.command.function=launch", //
}, enabled = true)
public class LaunchShellCommand implements Command {

  // First positional argument; it is required, and perform checks that it is present.
  @ShellCommandParameter(position = 0)
  private String launchConfigurationName;

  @Override
  public void execute(String line, PrintStream out, PrintStream err) {
    // Cleared because the component instance is reused across invocations.
    this.launchConfigurationName = null;
    PrintWriter writer = new PrintWriter(out);

    try {
      // The line must start with "launch" and one separator character; only the rest is parsed.
      parseLine(line.trim().substring(getName().length() + 1));
    } catch (Exception ex) {
      ex.printStackTrace(err);
      writer.println(Messages.LaunchShellCommand_0 + ex.getMessage());
      writer.flush();
      return;
    }

    try {
      // Any lookup failure in perform is thrown and reported through the catch block below, while
      // a non-OK Ant status prints its message and exception.
      IStatus res = perform();
      if (res.isOK()) {
        writer.println(Messages.LaunchShellCommand_1 + this.launchConfigurationName);
      } else {
        writer.println(Messages.LaunchShellCommand_2 + res.getMessage());
        if (res.getException() != null) {
          res.getException().printStackTrace(err);
        }
      }
    } catch (Exception ex) {
      writer.println(Messages.LaunchShellCommand_3 + ex.getMessage());
      writer.flush();
      ex.printStackTrace(err);
      err.flush();
      return;
    } finally {
      writer.flush();
    }
  }

  private void parseLine(final String line) throws Exception {
    CommandAnalyzer helper = new CommandAnalyzer();
    helper.prepare(this, line);
  }

  @Override
  public String getName() {
    return "launch";
  }

  @Override
  public String getShortDescription() {

    return Messages.LaunchShellCommand_5;
  }

  @Override
  public String getUsage() {

    return "launch <launchConfigurationName>";
  }

  private IStatus perform() throws Exception {

    if (this.launchConfigurationName == null) {
      throw new Exception(Messages.LaunchShellCommand_7);
    }

    // Only configurations of this launcher type are searched, and the first whose name matches
    // exactly is used.
    ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("com.zenriza.ui.build.launchers.launchConfigurationType.package");
    ILaunchConfiguration[] launches = DebugPlugin
        .getDefault().getLaunchManager().getLaunchConfigurations(type);

    if (launches == null) {
      throw new Exception(Messages.LaunchShellCommand_9);
    }

    ILaunchConfiguration launch = null;
    for (ILaunchConfiguration l : launches) {
      if (l.getName().equals(this.launchConfigurationName)) {
        launch = l;
        break;
      }
    }

    if (launch == null) {

      throw new Exception(Messages.LaunchShellCommand_10 + this.launchConfigurationName);
    }

    ExecuteAnt ant = new ExecuteAnt(null);

    // The Ant options are derived from the chosen launch configuration by AntLaunchHelper; no
    // logging configuration is supplied.
    final Map<String, String> antOptions = AntLaunchHelper.createAntTaskOptions(launch);
    return ant.run("package.multiProc", IGenerationService.EnvironmentInitializer.of(antOptions, null), null);
  }

  /**
   * This helps the command provider to understand that the launch function is to
   * be exposed as a shell command.
   */
  public void launch(String... params) {

    // Same quoting as buildDelivery: tokens starting with "-" stay bare and all others are wrapped
    // in quotes.
    final StringBuilder b = new StringBuilder();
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
