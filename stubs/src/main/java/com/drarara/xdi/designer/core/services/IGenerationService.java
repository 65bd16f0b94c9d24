package com.drarara.xdi.designer.core.services;

import com.drarara.xdi.designer.core.utils.ParameterBuilder;

import java.io.File;
import java.io.PrintStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's IGenerationService (com.drarara.xdi.designer.core.services), the pieces a generation run
 * reaches: how it reports to the streams of the console that started it, what a run is given (its Ant options), who
 * hears of a failed run, and the images of a generated documentation.
 */
public interface IGenerationService {

	/** What a generation run is given: the options pushed as Ant properties, and what prepares its environment. */
	interface EnvironmentInitializer {

		Map<String, String> getAntOptions();

		void initEnvironment();

		/** @param initializer run before the build (null: nothing to prepare) */
		static EnvironmentInitializer of(Map<String, String> antOptions, Runnable initializer) {
			return new EnvironmentInitializer() {
				@Override
				public Map<String, String> getAntOptions() {
					return antOptions;
				}

				@Override
				public void initEnvironment() {
					if (initializer != null)
						initializer.run();
				}
			};
		}
	}

	/** Told of the failure of a generation run (the designer shows it to the user). */
	interface GenerationExceptionHandler {

		void handleJobExecutionError(Exception e);
	}

	/** The images of the generated documentation: level icons and diagrams of the models. */
	interface IGenerationImageService {

		/** Writes the image at that URI as a PNG file. */
		void saveImageAsPNG(File outputFile, URI imageURI) throws Exception;

		/** Writes the diagram images of the models of those ids in that folder. */
		void generateById(List<String> modelIds, String outputFolder) throws Exception;

		/** Forgets the images written so far. */
		void clearImages();
	}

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
