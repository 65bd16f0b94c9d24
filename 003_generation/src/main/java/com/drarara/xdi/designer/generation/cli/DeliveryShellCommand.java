/*
 * Builds ".deliv" delivery files from a zipped package for a shell command, in one of two ways:
 * substituting configuration values through DeliveryBuilder, or running the Ant target
 * "package.delivery" for each delivery. execute parses the command line into the annotated
 * parameter fields, resolves paths and calls perform, which validates the inputs and picks the
 * mode. Both modes start from analyzePackage, which reads each delivery's top-level properties
 * entry and the optional package manifest. When a module folder is set, checkModules verifies the
 * manifest's module requirements before any output is written. The parameter fields hold
 * per-invocation state on a single component instance, so execute clears them first.
 */
package com.drarara.xdi.designer.generation.cli;

import com.zenriza.engine.common.delivery.DeliveryBuilder;
import com.zenriza.engine.core.module.impl.ModuleServiceImpl;
import com.zenriza.shell.parser.CommandAnalyzer;
import com.zenriza.shell.parser.ShellCommand;
import com.zenriza.shell.parser.ShellCommandParameter;
import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;
import com.drarara.xdi.designer.generation.ExecuteAnt;
import com.drarara.xdi.designer.generation.ant.ManifestMarshallingHelper;
import com.drarara.xdi.designer.generation.ant.PackageManifest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.felix.shell.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a shell Command with the function name buildDelivery in scope stb; the public
 * buildDelivery method turns its varargs back into a command line for execute.
 */
@ShellCommand
@Component(service = Command.class, //  
  property = {//
    "osgi.command.scope=stb", //
    "osgi.command.function=buildDelivery", //
}, enabled = true)
public class DeliveryShellCommand implements Command {
  // Declared default for -verifyModules; perform maps this exact value to the "modules" folder
  // under the runtime location and treats any other value as a folder path.
  private static final String DEFAULT_RUNTIME_MODULE_FOLDER = "||runtimeFolder||";

  // Selects the build path in perform; a missing -buildmode falls back to substitution.
  public static enum Mode {
    generation, substitution
  }

  @ShellCommandParameter(commutator = "package")
  private String packageFilePath;

  @ShellCommandParameter(commutator = "buildmode")
  private Mode buildMode;

  @ShellCommandParameter(commutator = "confFile")
  private String configurationFilePath;

  @ShellCommandParameter(commutator = "outputFolder")
  private String deliveryFolder;

  @ShellCommandParameter(commutator = "processName")
  private String processName;

  @ShellCommandParameter(commutator = "verbose")
  private boolean debug;

  @ShellCommandParameter(commutator = "verifyModules", defaultValue = DEFAULT_RUNTIME_MODULE_FOLDER)
  private String moduleFolderPath;

  // Folder derived from moduleFolderPath and validated in perform; while it is null, no module
  // checks run in either mode.
  private File moduleFolder;

  // Injected factory, used only when -verbose is set, to send Ant logging to the command's out and
  // err streams.
  @Reference
  private IGenerationService.LoggingConfigurationFactory loggingConfigurationFactory;

  private void parseLine(final String line) throws Exception {
    CommandAnalyzer helper = new CommandAnalyzer();
    helper.prepare(this, line);
  }

  @Override
  public void execute(String line, PrintStream out, PrintStream err) {

    // The component instance is reused between invocations, so every parameter is cleared before
    // parsing; otherwise values from a previous run would leak into this one.
    buildMode = null;
    configurationFilePath = null;
    debug = false;
    deliveryFolder = null;
    packageFilePath = null;
    processName = null;
    moduleFolderPath = null;
    moduleFolder = null;

    final PrintWriter writer = new PrintWriter(out);

    try {
      // The line must begin with the command name and one separator character; only the rest goes
      // to the parser, e.g. "-package p.zip" from "buildDelivery -package p.zip".
      parseLine(line.trim().substring(getName().length() + 1));
    } catch (Exception ex) {
      ex.printStackTrace(err);
      writer.println("ERROR - Command Parsing - " + ex.getMessage()); //$NON-NLS-1$
      writer.flush();
      return;
    }

    // The package and output paths go through PathResolver before perform turns them into File
    // objects.
    this.packageFilePath = PathResolver.resolveFileSystemPath(this.packageFilePath);

    this.deliveryFolder = PathResolver.resolveFileSystemPath(this.deliveryFolder);

    try {
      // A non-OK status prints its message and exception, while a thrown exception (bad input,
      // failed build) is reported as an initialization error; the writer is flushed on every path.
      final IStatus res = perform(out, err);
      if (res.isOK()) {
        writer.println("SUCCESS - Built Deliveries in " + this.deliveryFolder); //$NON-NLS-1$
      } else {
        writer.println("ERROR - Generation - " + res.getMessage());
        if (res.getException() != null) {
          res.getException().printStackTrace(err);
        }
      }
    } catch (Exception ex) {
      writer.println("ERROR - Initialization - " + ex.getMessage()); //$NON-NLS-1$
      writer.flush();
      ex.printStackTrace(err);
      err.flush();
      return;
    } finally {
      writer.flush();
    }
  }

  @Override
  public String getName() {
    return "buildDelivery";
  }

  @Override
  public String getShortDescription() {
    return "Build a delivery from a package file.";
  }

  @Override
  public String getUsage() {
    StringBuilder usage = new StringBuilder();
    usage.append(getName());
    usage.append(" -package <packageFilePath> -buildmode [substitution|generation] [-confFile <" //$NON-NLS-1$
        + "configurationFilePath>] [-outputFolder <outputFolder>] " //$NON-NLS-1$
        + " [-processName <processName>] [-verbose <verbose>]"); //$NON-NLS-1$
    return usage.toString();
  }

  private IStatus perform(PrintStream out, PrintStream err) throws Exception {

    if (buildMode == null) {
      buildMode = Mode.substitution;
    }

    // The module folder must exist and be a directory; otherwise nothing is built.
    if (moduleFolderPath != null) {
      if (moduleFolderPath.equals(DEFAULT_RUNTIME_MODULE_FOLDER)) {
        moduleFolder = new File(RuntimeLocationHelper.getRuntimeLocation(), "modules");
      } else {
        moduleFolder = new File(moduleFolderPath);
      }
      if (!moduleFolder.exists() || moduleFolder.isFile()) {
        throw new Exception(String.format(Messages.DeliveryShellCommand_3, moduleFolder.getAbsolutePath()));
      }
    }

    File packageFile = new File(packageFilePath);
    if (!packageFile.exists()) {
      throw new Exception("The package file " + packageFile + " does not exist.");
    }

    if (!packageFile.isFile()) {
      throw new Exception(packageFile + " is not a file.");
    }

    File confFile = null;
    if (configurationFilePath != null) {
      confFile = new File(configurationFilePath);
      if (!confFile.exists()) {
        throw new Exception("The conf file " + confFile + " does not exist.");
      }
      if (!confFile.isFile()) {
        throw new Exception(confFile + " is not a file.");
      }
    }

    // Without -outputFolder, deliveries go to build/deliveries under the runtime location.
    File delivFolder = null;
    if (deliveryFolder == null) {
      delivFolder = new File(RuntimeLocationHelper.getRuntimeLocation(), "build/deliveries");
    } else {
      delivFolder = new File(deliveryFolder);
    }

    switch (buildMode) {
      case generation: {

        return generateDelivery(packageFile, confFile, delivFolder, out, err);
      }
      case substitution: {

        return substituteDelivery(packageFile, confFile, delivFolder);
      }
      default:
        throw new Exception("BuildMode " + buildMode + " not supported");

    }

  }

  // Writes one .deliv file per delivery in the package, or only the one named by -processName, by
  // handing the configuration file's values to DeliveryBuilder; the first failing delivery stops
  // the loop and its partial file is removed.
  private IStatus substituteDelivery(final File packageFile, final File confFile, final File deliveryFolder)
      throws Exception {

    if (confFile == null) {
      throw new Exception("The substitution mode needs a configuration file. Use the -confFile parameter.");
    }
    Properties props = new Properties();
    try {
      props = DeliveryBuilder.readDeliveryConf(new BufferedInputStream(new FileInputStream(confFile)), "UTF-8");
    } catch (Exception ex) {
      throw new Exception("Failed to load configuration file " + confFile);
    }

    Map<String, String> confProperties = new HashMap<>();
    // Every "/" in each key is replaced by "/@", e.g. "a/b" becomes "a/@b"; values are kept
    // unchanged.
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      confProperties.put(((String) entry.getKey()).replace("/", "/@"), (String) entry.getValue());
    }
    Logger.getLogger(DeliveryShellCommand.class.getName())
        .fine(() -> "Substitution for package " + packageFile + " with configuration values " + confFile);

    final PakageInfo packageInfo = analyzePackage(packageFile);
    // A requested delivery must exist as a top-level properties entry in the package; otherwise
    // nothing is written.
    if (this.processName != null) {

      if (packageInfo.propertiesPerDeliv.get(this.processName) == null) {
        throw new Exception(
            "The package " + packageFile + " does not contain delivery named " + this.processName);
      }

    }

    // Checks the modules of the selected delivery, or of all manifest processes when no name is
    // given, before the output folder is created.
    if (this.moduleFolder != null) {
      checkModules(packageInfo, this.processName);
    }
    deliveryFolder.mkdirs();

    for (String s : packageInfo.propertiesPerDeliv.keySet()) {

      if (this.processName != null && !s.equals(this.processName)) {
        continue;
      }

      // The delivery's "conf" property names the configuration that receives all the substituted
      // values; every delivery shares the same value map.
      String delivConf = packageInfo.propertiesPerDeliv.get(s).getProperty("conf");

      Map<String, Map<String, String>> map = new HashMap<>();
      map.put(delivConf, confProperties);
      Logger.getLogger(DeliveryShellCommand.class.getName()).fine("delivery " + s);
      // Each build gets a fresh random identifier and the current OS user name.
      DeliveryBuilder db = new DeliveryBuilder(UUID.randomUUID().toString(),
          System.getProperty("user.name"), null, //$NON-NLS-1$
          null, map, Collections.singletonList(delivConf));

      OutputStream fos = null;
      // The context class loader is saved so the finally block can restore it after the build,
      // whatever the build left set.
      ClassLoader ccl = Thread.currentThread().getContextClassLoader();
      File deliv = null;
      boolean delete = false;
      try {

        // deliv is assigned before the stream opens, so the cleanup below can always refer to it.
        fos = new BufferedOutputStream(new FileOutputStream(deliv = new File(deliveryFolder, s + ".deliv"))); //$NON-NLS-1$
        db.build(packageFile, fos, s);

      } catch (Exception ex) {
        delete = true;
        throw ex;
      } catch (Throwable ex) {
        delete = true;
        throw new Exception(ex.getMessage(), ex);
      } finally {

        Thread.currentThread().setContextClassLoader(ccl);
        // The stream is closed before deletion so the partial file can be removed.
        if (fos != null)
          fos.close();

        if (delete) {
          deliv.delete();
        }

      }

    }
    return Status.OK_STATUS;
  }

  // Result of analyzePackage: each delivery name mapped to its properties, plus the manifest,
  // which stays null when the package has none.
  private class PakageInfo {
    HashMap<String, Properties> propertiesPerDeliv = new HashMap<>();
    PackageManifest manifest;
  }

  // Scans every non-directory zip entry once; the finally block closes the zip even when reading
  // an entry fails.
  private PakageInfo analyzePackage(File packageFile) throws Exception {

    final PakageInfo info = new PakageInfo();

    ZipFile zip = null;
    try {
      zip = new ZipFile(packageFile);
      for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry ze = (ZipEntry) entries.nextElement();
        if (ze.isDirectory())
          continue;
        // Only root-level .properties entries count as deliveries.
        if (!ze.getName().contains("/") && ze.getName().endsWith(".properties")) {

          // Strips the 11-character ".properties" suffix, e.g. "orders.properties" yields delivery
          // "orders".
          String name = ze.getName().substring(0, ze.getName().length() - 11);
          try (InputStream is = zip.getInputStream(ze)) {

            Properties p = new Properties();
            p.load(is);
            info.propertiesPerDeliv.put(name, p);
          } catch (Exception ex) {
            throw new Exception("Failed to read entry " + ze.getName() + " from package", ex);
          }

          continue;
        }

        // The manifest may sit at any depth; if several entries match, the last one scanned wins.
        if (ze.getName().endsWith("___internal___/manifest.xml")) {
          InputStream zis = zip.getInputStream(ze);
          try {
            info.manifest = ManifestMarshallingHelper.unmarshal(zis);
          } catch (Exception ex) {
            throw new Exception(Messages.DeliveryShellCommand_6, ex);
          }

        }
      }

    } finally {
      if (zip != null)
        zip.close();
    }

    return info;
  }

  // With -processName, runs package.delivery once for that delivery and returns its status;
  // otherwise it checks modules for every delivery first, then runs the target per delivery and
  // gathers the results in a MultiStatus.
  private IStatus generateDelivery(File packageFile, File confFile, File delivFolder, PrintStream out,
      PrintStream err) throws Exception {

    PakageInfo packageInfo = analyzePackage(packageFile);

    // Passed to every Ant run as an empty option map.
    HashMap<String, String> options = new HashMap<>();
    if (this.processName != null) {

      if (this.moduleFolder != null) {
        checkModules(packageInfo, this.processName);
      }

      ExecuteAnt ant = new ExecuteAnt(null);

      if (confFile != null) {
        // conf.file takes the raw -confFile string, not the File built in perform.
        ant.addProperty("conf.file", configurationFilePath);
      }
      ant.addProperty("package.name", packageFile.getName());
      ant.addProperty("package.dir", packageFile.getParentFile().getAbsolutePath());
      if (delivFolder != null) {
        delivFolder.mkdirs();
        ant.addProperty("deliv.dir", delivFolder.getAbsolutePath());
      }

      ant.addProperty("in.name", this.processName);
      ant.addProperty("deliv.name", this.processName + ".deliv");

      // The delivery's own properties are added after the fixed ones, one Ant property per key.
      final Properties p = packageInfo.propertiesPerDeliv.get(this.processName);
      for (Object o : p.keySet()) {
        ant.addProperty((String) o, p.getProperty((String) o));
      }

      // Verbose runs get a logging configuration that writes to out and err; otherwise null is
      // passed.
      return ant.run("package.delivery",
          IGenerationService.EnvironmentInitializer.of(options, null), debug
              ? LoggingConfigurationHelper.createLoggingConfiguration(this.loggingConfigurationFactory, out, err)
              : null);
    }

    // A MultiStatus takes the most severe severity of its children, so a single failed delivery
    // makes the combined result non-OK in execute.
    MultiStatus ms = new MultiStatus("com.zenriza.ui.build", IStatus.OK, "", null);

    // All deliveries are verified before any Ant run, so a missing module aborts the whole batch
    // before any output is produced.
    if (this.moduleFolder != null) {
      for (String processName : packageInfo.propertiesPerDeliv.keySet()) {
        checkModules(packageInfo, processName);
      }
    }

    for (String processName : packageInfo.propertiesPerDeliv.keySet()) {

      ExecuteAnt ant = new ExecuteAnt(null);
      if (confFile != null) {
        ant.addProperty("conf.file", configurationFilePath);

      }
      ant.addProperty("package.name", packageFile.getName());
      ant.addProperty("package.dir", packageFile.getParentFile().getAbsolutePath());
      if (delivFolder != null) {
        delivFolder.mkdirs();
        ant.addProperty("deliv.dir", delivFolder.getAbsolutePath());
      }

      final Properties p = packageInfo.propertiesPerDeliv.get(processName);
      ant.addProperty("in.name", processName);
      ant.addProperty("deliv.name", processName + ".deliv");

      for (Object o : p.keySet()) {
        ant.addProperty((String) o, p.getProperty((String) o));
      }

      final IStatus res = ant.run("package.delivery",
          IGenerationService.EnvironmentInitializer.of(options, null), debug
              ? LoggingConfigurationHelper.createLoggingConfiguration(this.loggingConfigurationFactory, out, err)
              : null);
      ms.add(res);

    }
    return ms;
  }

  // Re-checks the folder. Then, for each manifest process matching processName (all of them when
  // it is null), every required module must be a directory in the module folder, and, when a base
  // module id is given, its module_descriptor.properties must declare the same base id. A package
  // without a manifest passes unchecked.
  private void checkModules(PakageInfo packageInfo, String processName) throws Exception {
    if (!this.moduleFolder.exists() || this.moduleFolder.isFile()) {
      throw new Exception(String.format(Messages.DeliveryShellCommand_7, this.moduleFolder.getAbsolutePath()));
    }

    if (packageInfo.manifest != null) {

      for (PackageManifest.MainProcess p : packageInfo.manifest.getDeliveriesProcesses()) {
        if (processName != null && !p.getName().equals(processName)) {
          continue;
        }
        for (PackageManifest.ModuleRequirment req : p.getRequiredModules()) {
          final File f = new File(this.moduleFolder, req.getModuleName());
          if (!f.exists() || !f.isDirectory()) {
            throw new Exception(String.format(Messages.DeliveryShellCommand_8, req.getModuleName(),
                this.moduleFolder.getAbsolutePath()));
          }

          if (req.getBaseModuleId() != null) {
            ModuleServiceImpl.ModuleDescriptor desc = new ModuleServiceImpl.ModuleDescriptor(req.getModuleName(),
                new File(f, "module_descriptor.properties"));
            if (!desc.getBaseModuleInfo().getId().equals(req.getBaseModuleId())) {
              throw new Exception(String.format(Messages.DeliveryShellCommand_9, req.getModuleName(),
                  desc.getBaseModuleInfo().getId(), req.getBaseModuleId()));
            }
          }
        }
      }

    }
  }

  /**
   * This helps the command provider to understand that the buildDelivery function
   * is to be exposed as a shell command.
   */
  public void buildDelivery(String... params) {

    this.buildMode = null;
    this.configurationFilePath = null;
    this.debug = false;
    this.deliveryFolder = null;

    // Rebuilds a command line in which flags stay bare and other arguments are quoted, e.g.
    // ("-package", "a b.zip") gives: buildDelivery -package "a b.zip"
    final StringBuilder b = new StringBuilder();
    b.append(getName() + " ");
    for (String s : params) {
      if (s.startsWith("-")) {
        b.append(s + " ");
      } else {
        b.append("\"" + s + "\" ");
      }

    }
    // Output goes to the process's standard streams.
    this.execute(b.toString(), System.out, System.err);
  }

}
