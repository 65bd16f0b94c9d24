/*
 * Serializes any object to JSON through one shared Jackson mapper that has two custom serializers,
 * so Date and byte[] values become single-member marker objects. The mapper is built once when the
 * class loads and is only read afterwards. serialize encodes the characters in the charset the
 * caller names.
 */
package com.zenriza.runtime.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.Date;

/**
 * Writes objects as JSON for the HTTP clients of the runtime. Dates are written
 * <code>{"$date": milliseconds}</code> and byte arrays
 * <code>{"$binary": "base64"}</code>, as {@link JsonUtils} reads them back.
 */
public final class JsonNode {

	static final String DATE = "$date";
	static final String BINARY = "$binary";

	/**
	 * With FAIL_ON_EMPTY_BEANS off, an object that has no serializable properties is written as {}
	 * instead of throwing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.registerModule(new SimpleModule().addSerializer(new StdSerializer<Date>(Date.class) {
				@Override
				public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
					gen.writeStartObject();
					// Example: new Date(0) is written as {"$date":0}; only epoch milliseconds are
					// written, with no time zone.
					gen.writeNumberField(DATE, value.getTime());
					gen.writeEndObject();
				}
			}).addSerializer(new StdSerializer<byte[]>(byte[].class) {
				@Override
				public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
					gen.writeStartObject();
					// Example: the bytes 1, 2, 3 are written as {"$binary":"AQID"}, in standard
					// padded Base64.
					gen.writeStringField(BINARY, Base64.getEncoder().encodeToString(value));
					gen.writeEndObject();
				}
			}));

	private JsonNode() {
	}

	public static void serialize(Object value, OutputStream out, String charset) throws IOException {
		// The charset is taken by name; an unknown name throws UnsupportedEncodingException, an
		// IOException, before anything is written.
		OutputStreamWriter writer = new OutputStreamWriter(out, charset);
		MAPPER.writeValue(MAPPER.getFactory().createGenerator(writer), value);
		// The flush pushes the characters still buffered in the writer's encoder into out.
		writer.flush();
	}
}
