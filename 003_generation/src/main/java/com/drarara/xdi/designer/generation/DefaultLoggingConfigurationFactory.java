/*
 * Supplies the logging configuration for the generation service: the factory is registered as an
 * OSGi component, and create takes the standard and error print streams from the given parameters,
 * checks both, and wraps them in a fixed configuration object. That object only hands the two
 * streams back, reports a constant log level of 2 and supplies no exception handler.
 */
package com.drarara.xdi.designer.generation;

import com.drarara.xdi.designer.core.services.IGenerationService.LoggingConfiguration;
import com.drarara.xdi.designer.core.services.IGenerationService.LoggingConfigurationFactory;
import com.drarara.xdi.designer.core.services.IGenerationService.LoggingConfigurationOption;
import com.drarara.xdi.designer.core.utils.ParameterBuilder;

import java.io.PrintStream;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Assert;
import org.osgi.service.component.annotations.Component;

/**
 * Default implementation for LoggingConfigurationFactory.
 *
 */
@Component(service = LoggingConfigurationFactory.class)
public class DefaultLoggingConfigurationFactory implements LoggingConfigurationFactory {

  /**
   * Holder for the two streams chosen in create; nothing changes them after construction.
   */
  private class DefaultLoggingConfiguration implements LoggingConfiguration {

    private PrintStream outputStream;

    private PrintStream errorStream;

    public DefaultLoggingConfiguration(PrintStream outputStream, PrintStream errorStream) {
      super();
      this.errorStream = errorStream;
      this.outputStream = outputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintStream getErrorPrintStream() {
      return errorStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrintStream getOutputPrintStream() {
      return outputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLogLevel() {
      // Same constant for every configuration, whatever the parameters.
      return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Consumer<Exception> getExceptionHandler() {
      // On ne wrap pas les exceptions.
      return null;
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LoggingConfiguration create(ParameterBuilder<LoggingConfigurationOption, Object> parameters) {
    Object stdPrintStream = parameters.get(LoggingConfigurationOption.STD_PRINT_STREAM);
    Object errPrintStream = parameters.get(LoggingConfigurationOption.ERR_PRINT_STREAM);

    // Both options must be PrintStream instances; a null value fails the instanceof test too, and
    // Assert.isTrue then throws an AssertionFailedException whose message shows the value, e.g.
    // "null is not a Printstream".
    Assert.isTrue((stdPrintStream instanceof PrintStream), String.format("%s is not a Printstream", //$NON-NLS-1$
        String.valueOf(stdPrintStream)));
    Assert.isTrue((errPrintStream instanceof PrintStream), String.format("%s is not a Printstream", //$NON-NLS-1$
        String.valueOf(errPrintStream)));
    return new DefaultLoggingConfiguration((PrintStream) stdPrintStream, (PrintStream) errPrintStream);
  }

}
