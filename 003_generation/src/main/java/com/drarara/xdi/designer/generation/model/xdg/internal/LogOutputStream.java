/*
 * Adapts an OutputStream to a logger: bytes are buffered and each completed line is logged at info
 * level, stripped of surrounding whitespace.
 */
package com.drarara.xdi.designer.generation.model.xdg.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

class LogOutputStream extends OutputStream {

	  private final Logger logger;
	  private ByteArrayOutputStream buffer;

	  public LogOutputStream(Logger logger) {
	    this.logger = logger;
	    buffer = new ByteArrayOutputStream();
	  }

	  @Override
	  public void write(int b) {
	    // A line break triggers a flush, so \r\n logs one line; the second break finds an empty
	    // buffer and logs nothing.
	    if ((char) b == '\n' || (char) b == '\r') {
	      flush();
	    } else {
	      buffer.write(b);
	    }
	  }

	  @Override
	  public void write(byte[] b, int off, int len) throws IOException {
	    // Bulk writes are appended as-is; their text is logged only on the next flush.
	    buffer.write(b, off, len);
	  }

	  @Override
	  public void flush() {
	    if (buffer.size() > 0) {
	      logger.info(() -> buffer.toString(StandardCharsets.UTF_8).strip());
	      buffer = new ByteArrayOutputStream();
	    }
	  }
	}
