package com.zenriza.runtime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/** Copies the input to the output, then closes both. */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream i = in; OutputStream o = out) {
			return i.transferTo(o);
		}
	}
}
