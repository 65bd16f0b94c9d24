package com.drarara.xdi.designer.core.services;

import com.drarara.xdi.designer.core.utils.ParameterBuilder;

import java.io.PrintStream;
import java.io.Writer;
import java.util.function.Consumer;

/**
 * Stand-in for the designer's IGenerationService (com.drarara.xdi.designer.core.services), its logging pieces: how a
 * generation reports to the streams of the console that started it.
 */
public interface IGenerationService {

	enum LoggingConfigurationOption {
		STD_PRINT_STREAM, ERR_PRINT_STREAM
	}

	interface LoggingConfiguration {

		PrintStream getOutputPrintStream();

		PrintStream getErrorPrintStream();

		/** The Ant message output level (Project.MSG_*). */
		int getLogLevel();

		/** Receives the exceptions of the generation (null: none). */
		Consumer<Exception> getExceptionHandler();

		/** A writer of the generation's messages onto the output stream; closing it leaves the stream open. */
		default Writer createGenerationMessageWriter() {
			final PrintStream out = getOutputPrintStream();
			return new Writer() {
				@Override
				public void write(char[] cbuf, int off, int len) {
					out.print(new String(cbuf, off, len));
				}

				@Override
				public void flush() {
					out.flush();
				}

				@Override
				public void close() {
					out.flush();
				}
			};
		}
	}

	interface LoggingConfigurationFactory {

		LoggingConfiguration create(ParameterBuilder<LoggingConfigurationOption, Object> parameters);
	}
}
