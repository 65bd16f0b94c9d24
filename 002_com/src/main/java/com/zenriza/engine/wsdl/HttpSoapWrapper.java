package com.zenriza.engine.wsdl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the HTTP (REST) access to the delivery web services.
 */
public class HttpSoapWrapper {

	/**
	 * Splits a URL query ("a=1&b=2") into its decoded names and values, in order; a name without "=" gets a null
	 * value. A null query gives an empty map.
	 */
	public static Map<String, String> splitQuery(String query) {
		Map<String, String> pairs = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return pairs;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int idx = pair.indexOf('=');
			String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), StandardCharsets.UTF_8);
			String value = idx < 0 ? null : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
			pairs.put(name, value);
		}
		return pairs;
	}
}
