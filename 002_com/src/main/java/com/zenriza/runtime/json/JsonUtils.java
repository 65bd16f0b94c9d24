package com.zenriza.runtime.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenriza.engine.core.IJsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into maps, lists and values. Options (all false by default):
 * PARSE_BSON_DATATYPE reads <code>{"$date": ms}</code> as a Date and
 * <code>{"$binary": "base64"}</code> as a byte array; INTEGER_AS_INTEGER_OR_LONG
 * keeps the integers that fit as Integer (else they are Long); KEEP_NULL_VALUE
 * keeps the null members of objects and KEEP_NULL_ITEM the null items of arrays.
 */
public class JsonUtils implements IJsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static Object jsonNodeToObject(InputStream is, String encoding) throws IOException {
		return jsonNodeToObject(is, encoding, Collections.emptyMap());
	}

	public static Object jsonNodeToObject(InputStream is, String encoding, Map<String, Object> options) throws IOException {
		Object value = MAPPER.readValue(new InputStreamReader(is, encoding), Object.class);
		return convert(value, options);
	}

	private static boolean option(Map<String, Object> options, String name) {
		return Boolean.TRUE.equals(options.get(name));
	}

	private static Object convert(Object value, Map<String, Object> options) {
		if (value instanceof Map<?, ?> map) {
			if (option(options, "PARSE_BSON_DATATYPE") && map.size() == 1) {
				if (map.get(JsonNode.DATE) instanceof Number n)
					return new Date(n.longValue());
				if (map.get(JsonNode.BINARY) instanceof String s)
					return Base64.getDecoder().decode(s);
			}
			Map<String, Object> res = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getValue() != null || option(options, "KEEP_NULL_VALUE"))
					res.put((String) e.getKey(), convert(e.getValue(), options));
			}
			return res;
		}
		if (value instanceof List<?> list) {
			List<Object> res = new ArrayList<>();
			for (Object o : list) {
				if (o != null || option(options, "KEEP_NULL_ITEM"))
					res.add(convert(o, options));
			}
			return res;
		}
		if (value instanceof Integer i && !option(options, "INTEGER_AS_INTEGER_OR_LONG"))
			return i.longValue();
		return value;
	}
}
