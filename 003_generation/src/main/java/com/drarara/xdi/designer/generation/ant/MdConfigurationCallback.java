/*
 * Ant task that compiles the configuration for one model folder. It derives the output folder from
 * folderPath and can load delivery configuration properties from the conf.file property. It passes
 * both, with the externalization settings, to the compiler. When the compiler reports an
 * aggregated XDG file, that path is published as a project property for later targets.
 */
package com.drarara.xdi.designer.generation.ant;

import com.zenriza.engine.common.delivery.DeliveryBuilder;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.MdConfigurationCompilation;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.MdConfigurationCompilation.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class MdConfigurationCallback extends Task {
  
  /**
   * Name of the project property that receives the aggregated file path; it is set only when the
   * compiler returns a non-null path.
   */
  public static final String XDG_MERGED_MD_PATH = "com.drarara.xdi.designer.generation.ant.MdConfigurationCallback.xdgMergedMdPath";
  
  
  private String folderPath;
  private String modelName;
  private String extPrefix;
  private String extSuffix;
  private boolean externalize;
  /**
   * Defaults to false, like externalize.
   */
  private boolean preserveExternalizationOffset = false;
 
  
  /**
   * @param folderPath
   *            the folderPath to set
   */
  public void setFolderPath(final String folderPath) {
    this.folderPath = folderPath;
  }

  
  /**
   * @param externalize
   *            the externalize to set
   */
  public void setExternalize(final boolean externalize) {
    this.externalize = externalize;
  }


  /**
   * @param extPrefix the extPrefix to set
   */
  public void setExtPrefix(final String extPrefix) {
    this.extPrefix = extPrefix;
  }


  /**
   * @param extSuffix the extSuffix to set
   */
  public void setExtSuffix(final String extSuffix) {
    this.extSuffix = extSuffix;
  }


  public void setModelName(final String modelName) {
    this.modelName = modelName;
  }


  public void setPreserveExternalizationOffset(final boolean preserveExternalizationOffset) {
    this.preserveExternalizationOffset = preserveExternalizationOffset;
  }


  @Override
  public void execute() throws BuildException {
    // The compiler is obtained for the project base directory and the levelIconsPerDefType
    // property value.
    final MdConfigurationCompilation mdCompiler = Helper
        .getHelper(getProject().getBaseDir().getPath(), getProject().getProperty("levelIconsPerDefType"))
        .getMdCompiler();

    // Backslashes become slashes before every /wrk1 is replaced with /wrk2, so C:\b\wrk1\m yields
    // C:/b/wrk2/m.
    final String outputFile = folderPath.replace("\\", "/").replace("/wrk1", "/wrk2");
    final String configurationName = getProject().getProperty("conf");
    String configurationFileName = getProject().getProperty("conf.file");

    Properties properties = null;
    // An unset or empty conf.file skips loading entirely. A conf.file that names no file is only
    // logged at info level, and compilation runs with null properties.
    if (configurationFileName != null && !configurationFileName.isEmpty()) {
      try {
        properties = loadConfigurationFile(configurationFileName);
      }
      catch (final FileNotFoundException ex) {
        log(String.format(Messages.MdConfigurationCallback_0, configurationFileName), Project.MSG_INFO);
      }
    }

    log(String.format(Messages.MdConfigurationCallback_1, folderPath, outputFile, configurationName));
    
    try {
      final Result res = mdCompiler.compileMd(externalize,outputFile,folderPath,modelName,configurationName,extPrefix,extSuffix,properties,preserveExternalizationOffset);
      final String xdgPath = res.getXDGAggregatedFile();
      if(xdgPath != null) {
        getProject().setProperty(XDG_MERGED_MD_PATH, xdgPath);
        log(String.format("%s=%s", XDG_MERGED_MD_PATH, xdgPath));
        log(String.format("resolution %s=${%s}", XDG_MERGED_MD_PATH, XDG_MERGED_MD_PATH));
      }
        
    }
    catch(final Exception ex) {
      // Any compilation failure is logged and rethrown as a BuildException that keeps the original
      // message and cause.
      log(Messages.MdConfigurationCallback_2, ex, Project.MSG_ERR);
      throw new BuildException(ex.getMessage(), ex);
    }

  }

  /**
   * Returns the delivery configuration read as UTF-8. It throws FileNotFoundException when the
   * path is missing or is not a regular file. When reading fails it logs a warning and returns
   * null, which execute treats the same as having no properties.
   */
  private Properties loadConfigurationFile(final String configurationFileName) throws FileNotFoundException {
    final File file = new File(configurationFileName);


    if (!file.exists() || !file.isFile()) {
      throw new FileNotFoundException(String.format(Messages.MdConfigurationCallback_3, configurationFileName));
    }

    try (final InputStream inputStream = new FileInputStream(file)) {

      final Properties properties = DeliveryBuilder.readDeliveryConf(inputStream, StandardCharsets.UTF_8.name());
      return properties;
    }
    catch(final Exception e) {
      log(String.format(Messages.MdConfigurationCallback_4, configurationFileName), e, Project.MSG_WARN);
    }
    return null;
  }

}
