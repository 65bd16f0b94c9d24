package com.zenriza.engine.core.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stream, compression and purge rule helpers shared by the runtime and its clients.
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
		return is.readAllBytes();
	}

	/** Reads the stream in the charset given (UTF-8 when none is). */
	public static String inputStreamToString(InputStream is, String charset) throws IOException {
		return new String(is.readAllBytes(), charset == null ? StandardCharsets.UTF_8.name() : charset);
	}

	public static String readerToString(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		reader.transferTo(writer);
		return writer.toString();
	}

	/** Inflates bytes compressed with {@link java.util.zip.Deflater} (zlib format). */
	public static byte[] unCompressByteArray(byte[] compressed) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(compressed);
			ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 2);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("truncated compressed data");
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}

	/**
	 * Turns purge rules (<code>size</code> and <code>unit</code>: minute, hour, day
	 * or session; <code>purgeSessionName</code>, <code>purgeStatusList</code>,
	 * <code>currentRuntime</code>) into the parameters of
	 * <code>IEngineClient.purgeLogs(Map)</code>: <code>nbSessions</code> to keep,
	 * or <code>untilDate</code>, with <code>sessionName</code>,
	 * <code>statusList</code> and <code>currentRuntime</code>.
	 */
	public static Map<String, Object> transformPurgeMap(Map<String, Object> rules) {
		Map<String, Object> parameters = new HashMap<>();
		Object size = rules.get("size");
		Object unit = rules.get("unit");
		if (size != null && unit != null) {
			long n = Long.parseLong(size.toString().trim());
			TimeUnit timeUnit = null;
			switch (unit.toString().trim().toLowerCase()) {
				case "session":
					parameters.put("nbSessions", (int) n);
					break;
				case "minute":
					timeUnit = TimeUnit.MINUTES;
					break;
				case "hour":
					timeUnit = TimeUnit.HOURS;
					break;
				case "day":
					timeUnit = TimeUnit.DAYS;
					break;
				default:
					break;
			}
			if (timeUnit != null)
				parameters.put("untilDate", new Date(System.currentTimeMillis() - timeUnit.toMillis(n)));
		}
		if (rules.get("purgeSessionName") != null)
			parameters.put("sessionName", rules.get("purgeSessionName"));
		if (rules.get("purgeStatusList") != null)
			parameters.put("statusList", rules.get("purgeStatusList"));
		parameters.put("currentRuntime", rules.get("currentRuntime") != null);
		return parameters;
	}
}
