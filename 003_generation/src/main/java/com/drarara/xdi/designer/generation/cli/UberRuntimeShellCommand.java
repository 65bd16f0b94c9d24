/*
 * Provides a shell command that builds a self-executable JAR from a runtime folder, a runtime
 * configuration file and a list of deliveries. execute clears the parameter fields, hands the text
 * after the command name to CommandAnalyzer, then calls perform. perform checks each parameter,
 * fills an UberJarConfiguration and runs UberJarBuilder on the output path. The result or error is
 * printed to the given streams. buildUberRuntime and betaBuildUberRuntime turn plain string
 * arguments into a command line and send it through execute, so every entry point shares the same
 * parsing and checks.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.engine.uberbuilder.UberJarBuilder;
import com.zenriza.engine.uberbuilder.UberJarConfiguration;
import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

/**
 *
 * <b>Command to generate a runtime JAR which can be executed without a Designer, the given deliveries are included.</b><br>
 *
 */
@Component(
			property= { "osgi.command.scope=stb", "osgi.command.function=buildUberRuntime" },
			service = Command.class,
			enabled = true
		)
@ShellCommand
public class UberRuntimeShellCommand implements Command {
	
	@ShellCommandParameter(commutator = "runtimeFolder")
	private String runtimeFolder;
	
	@ShellCommandParameter(commutator = "deliveryList")
	private String deliveryList;
	
	
	@ShellCommandParameter(commutator = "outputFilePath")
	private String outputFilePath;
	
	@ShellCommandParameter(commutator = "moduleFolder")
	private String moduleFolder;
	
	@ShellCommandParameter(commutator = "log4jConfiguration")
	private String log4jConfiguration;
	
	@ShellCommandParameter(commutator = "runtimeConfiguration")
	private String runtimeConfiguration;
	
	@ShellCommandParameter(commutator = "additionalFolder")
	private String additionalFolder;
	
	@Override
	public void execute(String line, PrintStream out, PrintStream error) {
		
		// Reset first, because the fields live on the component instance: a value given in an
		// earlier run would otherwise carry into a run that omits it, and omitted optional
		// parameters must read as null.
		runtimeFolder = null;
		deliveryList = null;
		outputFilePath = null;
		moduleFolder = null;
		log4jConfiguration = null;
		runtimeConfiguration = null;
		additionalFolder = null;
		
		
		PrintWriter writer = new PrintWriter(out);
		try {
			// Drops the command name and one separator, so "buildUberRuntime -outputFilePath x"
			// leaves "-outputFilePath x". A bare "buildUberRuntime" is too short for the
			// substring, throws here and is reported as a parsing error without calling perform.
			parseLine(line.trim().substring(getName().length() + 1));

		} catch (Exception ex) {
			ex.printStackTrace(error);
			writer.println("ERROR - Command Parsing - " + ex.getMessage()); 
			writer.flush();
			return;
		}
		try {
			IStatus res = perform();
			
			if (res.isOK())
			{
				writer.println("SUCCESS - betaBuildExecutable at " + outputFilePath);
			}else
			{
				writer.println("ERROR - betaBuildExecutable - " + res.getMessage());
				if(res.getException() != null)
				{
					res.getException().printStackTrace(error);
				}
			}
			
		} catch (Exception ex) {
			writer.println("ERROR - betaBuildExecutable - " + ex.getMessage());
			writer.flush();
			ex.printStackTrace(error);
			error.flush();

			return;
		} finally {
			if (writer != null)
				writer.flush();
		}
	}

	// Checks run in a fixed order and the first failure throws with a message, which execute
	// prints. Nothing is built unless all checks pass. Only the runtime folder has a default: when
	// it is absent, the current runtime location is used. An explicit blank value is rejected
	// rather than defaulted.
	private IStatus perform() throws Exception {
		
		
		// This local shadows the field; from here on, this.runtimeFolder is the raw text and
		// runtimeFolder is the resolved File.
		File runtimeFolder = null;
		if(this.runtimeFolder != null)
		{
			if(this.runtimeFolder.trim().isEmpty())
			{
				throw new Exception(String.format(Messages.UberRuntimeShellCommand_1));
			}else
			{
				runtimeFolder = new File(this.runtimeFolder);
			}
		}else
		{
			runtimeFolder = RuntimeLocationHelper.getRuntimeLocation();
		}
		
		if(!runtimeFolder.exists())
		{
			throw new Exception(String.format(Messages.UberRuntimeShellCommand_2, runtimeFolder));
		}
		
		if(!runtimeFolder.isDirectory())
		{
			throw new Exception(String.format(Messages.UberRuntimeShellCommand_3, runtimeFolder));
		}
		
		if(this.deliveryList == null  || this.deliveryList.isEmpty())
		{
			throw new Exception(String.format(Messages.UberRuntimeShellCommand_4));
		}
		
		
		if(this.outputFilePath == null  || this.outputFilePath.isEmpty())
		{
			throw new Exception(String.format(Messages.UberRuntimeShellCommand_5));
		}
		
		File confFile = null;
		
		// A runtime configuration file is required; without one, perform throws before any
		// configuration object is created.
		if(this.runtimeConfiguration != null)
		{
			 confFile = new File(this.runtimeConfiguration);
			 
			 if(!confFile.exists() || !confFile.isFile() )
			 {
				 throw new Exception(String.format(Messages.UberRuntimeShellCommand_6, this.runtimeConfiguration));
			 }
		}else
		{
			throw new Exception(String.format(Messages.UberRuntimeShellCommand_7));
		}
		
		
		UberJarConfiguration conf = new UberJarConfiguration(runtimeFolder, confFile);
		
		// Optional folders and files are added only when given, and each must already exist with
		// the right kind (directory or file).
		if(this.moduleFolder != null)
		{
			File moduleFolder = new File(this.moduleFolder);
			
			if(!moduleFolder.exists() || !moduleFolder.isDirectory() )
			{
				throw new Exception(String.format(Messages.UberRuntimeShellCommand_8, this.moduleFolder));
			}
			
			 conf.setModuleFolder(moduleFolder);
		}
		
		
		if(log4jConfiguration != null)
		{
			File f = new File(this.log4jConfiguration);
			
			if(!f.exists() || !f.isFile() )
			{
				throw new Exception(String.format(Messages.UberRuntimeShellCommand_9, this.log4jConfiguration));
			}
			
			conf.setLog4jConfigurationFile(f);
		}
		
		
		if(additionalFolder != null)
		{
			File f = new File(this.additionalFolder);
			
			if(!f.exists() || !f.isDirectory() )
			{
				throw new Exception(String.format(Messages.UberRuntimeShellCommand_10, this.additionalFolder));
			}
			
			conf.setAdditionalConfigurationFolder(f);
		}
		
		
		
		
		// Deliveries are separated by semicolons, so "a.zip;b.zip" adds two. String.split drops
		// trailing empty pieces. Delivery paths are not checked for existence here.
		for(String delivery : this.deliveryList.split(";"))
		{
			conf.addDelivery(new File(delivery));
		}
		UberJarBuilder builder = new UberJarBuilder(conf);
		builder.buildUberJAR(new File(this.outputFilePath));
		
		return Status.OK_STATUS;
	}

	@Override
	public String getName() {
		return "buildUberRuntime";
	}

	@Override
	public String getShortDescription() {
		return "build a self-executable JAR containing a runtime and the deliveries which can be executed";
	}

	@Override
	public String getUsage() {
		
		return "buildUberRuntime -outputFilePath <outputFilePath> "
				+ "[-runtimeFolder <runtimeFolder to include the JAR, if not specified, the current runtime will be used>] "
				+ "-deliveryList [delivPath1;...;delivPathN] "
				+ "[-moduleFolder <moduleFolder>] "
				+ "[-runtimeConfiguration <engineParameter.xml>] "
				+ "[-log4jConfiguration <runtime log4j.xml> [-additionalFolder <folder containing additional files>]]";
				
	}
	
	// Entry point for the shell function. Arguments starting with "-" are kept as option names and
	// the rest are quoted, so ("-outputFilePath", "/tmp/o.jar") becomes buildUberRuntime
	// -outputFilePath "/tmp/o.jar". Output goes to System.out and System.err.
	public void buildUberRuntime(String... params)
	{
		StringBuilder command = new StringBuilder();
		
		command.append(getName()+ " ");
		
		for(String param : params)
		{
			if(param.startsWith("-"))
			{
				command.append(param + " ");
			}else
			{
				command.append("\"" + param + "\" ");
			}
		}
		
		execute(command.toString(), System.out, System.err);
	}
	
	public void betaBuildUberRuntime(String... params)
	{
		buildUberRuntime(params);
	}
	
	
	
	// Gives this object and the argument text to CommandAnalyzer. Any exception here stops execute
	// before perform reads the annotated fields.
	private void parseLine(final String line) throws Exception {
		CommandAnalyzer helper = new CommandAnalyzer();
		helper.prepare(this, line);
	}
}
