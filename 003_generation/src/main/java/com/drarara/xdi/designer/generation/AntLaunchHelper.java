/*
 * Turns a launch configuration's attributes into the package file location and the option map for
 * a package-generation Ant run. Both public methods read the same output mode, output folder and
 * output name attributes, use the configuration name when no output name is given, and append
 * ".pck" when it is missing. Workspace folders become file-system paths through the injected model
 * URI resolver, and an unset folder falls back to the runtime's build/packages directory. The
 * option map also lists the input files, taken either from cache ids or from stored workspace
 * paths.
 */
package com.drarara.xdi.designer.generation;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.prefs.Preferences;

public class AntLaunchHelper {
  /**
   * Keys under which createAntTaskOptions stores the output folder, the file name with its
   * extension, and the name as entered.
   */
  public static final String GENERATE_PACKAGE_OUTPUT_FOLDER = "com.zenriza.launchers.configurations.packageOutputFolder"; //$NON-NLS-1$
  public static final String GENERATE_PACKAGE_OUTPUT_NAME = "com.zenriza.launchers.configurations.packageOutputName"; //$NON-NLS-1$
  public static final String GENERATE_PACKAGE_OUTPUT_CONF_NAME = "com.zenriza.launchers.configurations.packageOutputConfName"; //$NON-NLS-1$

  /**
   * Default output folder: build/packages under the runtime location, as an absolute path.
   */
  private static String getPackagesDir() {
    return new File(RuntimeLocationHelper.getRuntimeLocation(),
      File.separator + "build" + File.separator + "packages").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns the package file to produce; for example mode "fileSystem", folder "/tmp/out" and a
   * blank output name on a configuration called "Nightly" give "/tmp/out/Nightly.pck".
   */
  @SuppressWarnings("javadoc")
  public static File extractOutputFilePath(ILaunchConfiguration configuration) throws Exception {
    String outMode = configuration.getAttribute("com.zenriza.launchers.attributes.outputMode", ""); //$NON-NLS-1$ //$NON-NLS-2$
    String out = configuration.getAttribute("com.zenriza.launchers.attributes.outputFolder", ""); //$NON-NLS-1$ //$NON-NLS-2$
    String fileName = configuration.getAttribute("com.zenriza.launchers.attributes.outputName", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if(fileName == null || fileName.trim().isEmpty()) {
      fileName = configuration.getName();
    }
    String folder = null;
    // An empty folder, or any mode other than the two handled, leaves folder null so the packages
    // directory is used.
    if(!out.isEmpty()) {
      if(outMode.equals("fileSystem")) { //$NON-NLS-1$
        folder = out;
      }
      else if(outMode.equals("workspace")) { //$NON-NLS-1$
        XDIModelURIResolver uriResolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
        folder = uriResolver.resolve(URI.createPlatformResourceURI(out, false)).getAbsolutePath();
      }
    }
    if(folder == null) {
      folder = getPackagesDir();
    }
    // The extension is only appended when absent, so "app.pck" stays as it is rather than becoming
    // "app.pck.pck".
    if(!fileName.endsWith(".pck")) { //$NON-NLS-1$
      fileName += ".pck"; //$NON-NLS-1$
    }
    return new File(folder + "/" + fileName); //$NON-NLS-1$
  }

  /**
   * Builds the property map for the Ant task, throwing when an input id is unknown, a file cannot
   * be resolved, two inputs share a file name, or the output folder cannot be created.
   */
  @SuppressWarnings({ "unchecked", "javadoc", "deprecation" })
  public static Map<String, String> createAntTaskOptions(ILaunchConfiguration configuration) throws Exception {
    XDIModelURIResolver uriResolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
    String outMode = configuration.getAttribute("com.zenriza.launchers.attributes.outputMode", ""); //$NON-NLS-1$ //$NON-NLS-2$
    String out = configuration.getAttribute("com.zenriza.launchers.attributes.outputFolder", ""); //$NON-NLS-1$ //$NON-NLS-2$
    String fileName = configuration.getAttribute("com.zenriza.launchers.attributes.outputName", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if(fileName == null || fileName.trim().isEmpty()) {
      fileName = configuration.getName();
    }

    File outputFolder = null;
    if(outMode.equals("fileSystem")) { //$NON-NLS-1$
      outputFolder = new File(out);
    }
    else if(outMode.equals("workspace")) { //$NON-NLS-1$
      outputFolder = uriResolver.resolve(URI.createPlatformResourceURI(out, true));
    }
    else {
      outputFolder = new File(getPackagesDir());
    }
    // The folder is created if needed; when it still does not exist or is a plain file, control
    // goes to the CoreException at the end.
    outputFolder.mkdirs();
    if(outputFolder.exists() && outputFolder.isDirectory()) {
      Preferences pref = InstanceScope.INSTANCE.getNode("com.zenriza.ui.build"); //$NON-NLS-1$

      // The instance preference only serves as the default for the documentation flag when the
      // configuration stores no include-sources attribute.
      Boolean includeSrc = configuration.getAttribute("com.zenriza.launchers.attributes.includeSources",
        pref.getBoolean("package.generation.includeSources", false)); //$NON-NLS-1$ //$NON-NLS-2$
      boolean generateDoc = configuration.getAttribute("com.zenriza.launchers.attributes.hasDocumentation",
        includeSrc.booleanValue());

      // The flag written into the options is read again with a plain false default, so the
      // preference does not reach it.
      boolean includeSources = configuration.getAttribute("com.zenriza.launchers.attributes.includeSources", Boolean.FALSE.booleanValue()); //$NON-NLS-1$

      // Inputs come from cache file ids when that list is present, each mapped to its resource
      // path; otherwise from the stored path list, which defaults to empty.
      List<String> ids = configuration.getAttribute("com.zenriza.launchers.attributes.processListId", (List<String>)null); //$NON-NLS-1$
      List<String> files = null;
      if(ids != null) {
        files = new ArrayList<>();
        ICacheService cacheService = E4InjectorHelper.getService(ICacheService.class);
        for(String id : ids) {
          URI uri = cacheService.findResourceURIByFileId(id);
          if(uri == null) {
            throw new Exception(Messages.bind(Messages.AntJobHelper_0, id));
          }
          files.add(URIUtils.toPath(uri).toString());
        }
      }
      else {
        files = configuration.getAttribute("com.zenriza.launchers.attributes.processList", Collections.EMPTY_LIST); //$NON-NLS-1$
      }
      // Each input adds "absolutePath|workspacePath;", e.g. "/ws/proj/a.xdi|/proj/a.xdi;", so the
      // string ends with a semicolon and is empty when there are no inputs.
      StringBuffer paths = new StringBuffer();
      IPath p;

      // Inputs are compared by simple file name only, so "/p1/a.xdi" and "/p2/a.xdi" count as
      // duplicates and stop the build.
      HashSet<String> fileNames = new HashSet<>();
      for(Object o : files) {
        // Rebuild the path as an absolute workspace path, segment by segment
        p = new Path("/"); //$NON-NLS-1$
        IPath encoded = new Path((String)o);
        for(int i = 0; i < encoded.segmentCount(); i++) {
          p = p.append(encoded.segment(i));
        }
        File file = null;
        try {
          // A null result raises a plain Exception, which the catch blocks below do not handle, so
          // it propagates to the caller.
          file = uriResolver.resolve(URI.createPlatformResourceURI(p.toString(), false));
          if(file == null) {
            throw new Exception(Messages.bind(Messages.AntJobHelper_5, p.toString()));
          }
          paths.append(file.getAbsolutePath());
        }
        catch(MalformedURLException e) {
          e.printStackTrace();
        }
        catch(IOException e) {
          e.printStackTrace();
        }
        paths.append("|"); //$NON-NLS-1$
        paths.append(p.toString());
        paths.append(";"); //$NON-NLS-1$

        if(!fileNames.add(file.getName())) {
          throw new CoreException(new Status(IStatus.ERROR, "com.zenriza.ui.build.launchers", Messages.AntJobHelper_33 + file.getName() + Messages.AntJobHelper_34)); //$NON-NLS-1$
        }
      }

      Map<String, String> options = new HashMap<>();

      // The folder key is only set for a non-empty folder in one of the two known modes; otherwise
      // the map has no folder entry.
      if(!out.isEmpty()) {
        if(outMode.equals("fileSystem")) { //$NON-NLS-1$
          options.put(GENERATE_PACKAGE_OUTPUT_FOLDER, out);
        }
        else if(outMode.equals("workspace")) { //$NON-NLS-1$
          File f = uriResolver.resolve(URI.createPlatformResourceURI(out.toString(), false));
          options.put(GENERATE_PACKAGE_OUTPUT_FOLDER, f.getAbsolutePath());
        }
      }
      String confName = fileName;
      if(!fileName.endsWith(".pck")) { //$NON-NLS-1$
        fileName += ".pck"; //$NON-NLS-1$
      }
      options.put(AntProperties.PACKAGE_INCLUDE_SOURCES.getPropertyName(), "" + includeSources); //$NON-NLS-1$
      options.put(GENERATE_PACKAGE_OUTPUT_NAME, fileName);
      options.put(GENERATE_PACKAGE_OUTPUT_CONF_NAME, confName);
      options.put("package.multiProc.paths", paths.toString()); //$NON-NLS-1$
      options.put("package.multiProc.generateDocumentation", "" + generateDoc); //$NON-NLS-1$ //$NON-NLS-2$
      // A new random id is generated on each call, so two launches of the same configuration get
      // different package ids.
      options.put("package.multiProc.packageId", UUID.randomUUID().toString()); //$NON-NLS-1$
      return options;
    }
    throw new CoreException(new Status(IStatus.ERROR, "com.zenriza.ui.build.launchers", Messages.bind(Messages.AntJobHelper_26, outputFolder))); //$NON-NLS-1$
  }

}
