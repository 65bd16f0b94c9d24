/*
 * Builds a LoggingConfiguration from the given factory, with the standard and error print streams
 * set as options; DeliveryShellCommand uses it for verbose Ant runs.
 */
package com.drarara.xdi.designer.generation.cli;

import com.drarara.xdi.designer.core.services.IGenerationService;
import com.drarara.xdi.designer.core.utils.ParameterBuilder;

import java.io.PrintStream;

public class LoggingConfigurationHelper {

  private LoggingConfigurationHelper() {

  }

  /**
   * Returns whatever the factory creates; loggConf must be non-null.
   */
  public static IGenerationService.LoggingConfiguration createLoggingConfiguration(
      IGenerationService.LoggingConfigurationFactory loggConf, PrintStream out, PrintStream err) {
    IGenerationService.LoggingConfiguration loggingConfiguration = null;

    ParameterBuilder<IGenerationService.LoggingConfigurationOption, Object> params = ParameterBuilder
        .create(IGenerationService.LoggingConfigurationOption.class, Object.class)//
        .set(IGenerationService.LoggingConfigurationOption.STD_PRINT_STREAM, out)//
        .set(IGenerationService.LoggingConfigurationOption.ERR_PRINT_STREAM, err);//
    loggingConfiguration = loggConf.create(params);

    return loggingConfiguration;
  }
}
