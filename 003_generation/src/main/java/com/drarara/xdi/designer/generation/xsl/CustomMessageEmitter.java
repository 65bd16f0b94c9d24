package com.drarara.xdi.designer.generation.xsl;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.saxon.event.MessageEmitter;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomMessageEmitter extends MessageEmitter {

	/**
	 * Writer shared by all emitters. When set, xsl:message output is sent to
	 * it instead of the writer supplied by Saxon.
	 */

	private static final AtomicReference<Writer> messageWriter = new AtomicReference<Writer>();

	private static final Logger logger = LogManager.getLogger(CustomMessageEmitter.class);

	/**
	 * This method sets a writer for the messages. The previously set writer,
	 * if any, is closed. Setting a null value restores the writer supplied by
	 * Saxon.
	 * 
	 * @see net.sf.saxon.event.MessageEmitter
	 */
	public static void setGenerationMessageConsoleWriter(final Writer writer) {

		// The writer being replaced is closed before the new one is stored, so a writer passed
		// here is closed by the next call to this method.
		final Writer currentWriter = messageWriter.get();
		if (currentWriter != null) {
			try {
				currentWriter.close();
			} catch (final IOException e) {
				// A close failure is only logged; the new writer is still installed.
				logger.error("failed to close GenerationMessage Console writer", e);
			}
		}

		messageWriter.set(writer);

	}

	/**
	 * Gets a defined customised message writer.
	 * 
	 * @see #setGenerationMessageConsoleWriter(Writer)
	 */
	private static Writer getGenerationMessageConsoleWriter() {
		return messageWriter.get();
	}

	public CustomMessageEmitter() {
	}

	/**
	 * @see net.sf.saxon.event.MessageEmitter#setWriter(Writer)
	 */
	@Override
	public void setWriter(final Writer writer) throws XPathException {
		// Prefer the global writer when one is defined
		final Writer messageConsoleWriter = getGenerationMessageConsoleWriter();
		// Read on every setWriter call, so a writer set later applies only to emitters that Saxon
		// configures after that point.
		if (messageConsoleWriter != null) {
			super.setWriter(messageConsoleWriter);
		} else {
			super.setWriter(writer);
		}
	}

}
