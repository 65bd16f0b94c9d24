/*
 * Builds a client for a runtime's engine API in which every call is an HTTP POST to /client/ on
 * the given host and port. getEngine makes a dynamic proxy of IEngineClient and wraps it in a
 * LocalSession. Each interface call on the proxy goes to invoke, which packs the method name,
 * arguments and parameter type names into JSON, sends them with a session id header and optional
 * Basic credentials, and converts the JSON answer back to the declared return type. One session id
 * is drawn per getEngine call and shared by every request of that proxy.
 */
package com.drarara.xdi.engine.common;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.LocalSession;
import com.zenriza.runtime.json.JsonNode;
import com.zenriza.runtime.json.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Opens a session on a runtime: its engine API called over HTTP on
 * <code>/client/</code> (JSON <code>{"method", "params", "parametersTypes"}</code>;
 * a stream parameter goes in the body, the others then in the header
 * Params-In-Header).
 */
public class EngineFactory {

	public static final String FUNCTION_THREAD = "thread";
	public static final String FUNCTION_CLIENT_RMI = "clientRmi";
	public static final String FUNCTION_MONITORING_SUMMARY = "monitoringSummary";
	public static final String FUNCTION_GET_DELIVERY_PARAMS = "getDeliveryParams";
	public static final String FUNCTION_TEST_CONNECTION = "testConnection";
	public static final String FUNCTION_TEST_DELIVERY_CONNECTION = "testDeliveryConnection";
	public static final String FUNCTION_GET_INETADDRESS = "getInetAddress";

	/** The header that names the client's session on the runtime. */
	static final String SESSION_ID_HEADER = "com.zenriza.engine.common.EngineFactory.sessionId";

	/**
	 * One HttpClient shared by all sessions and threads; java.net.http clients are immutable and
	 * built for reuse.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private EngineFactory() {
	}

	/**
	 * @param credentials "user" and "password", or null for an anonymous session
	 */
	public static LocalSession getEngine(String host, int port, Map<String, String> credentials) throws Exception {
		// Plain http with the fixed path /client/; a host the URI constructor cannot accept makes
		// getEngine throw URISyntaxException.
		URI uri = new URI("http", null, host, port, "/client/", null, null);
		// Drawn once here, so every call through this proxy names the same session on the runtime,
		// and each new getEngine call starts a new one.
		String sessionId = UUID.randomUUID().toString();
		// Built only when a user is given, with a missing password sent as empty: user u with no
		// password sends Basic with the Base64 of u followed by a colon.
		String authorization = credentials == null || credentials.get("user") == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((credentials.get("user") + ":" + (credentials.get("password") == null ? "" : credentials.get("password")))
						.getBytes(StandardCharsets.UTF_8));
		// This proxy is the IEngineClient handed to LocalSession; every interface method, whatever
		// its name, ends up in invoke.
		IEngineClient client = (IEngineClient) Proxy.newProxyInstance(IEngineClient.class.getClassLoader(), new Class<?>[] { IEngineClient.class },
				(proxy, method, args) -> {
					// Object methods such as hashCode and toString are answered by the URI itself
					// instead of going over HTTP.
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(uri, args);
					// The proxy passes null args for a call without arguments, which becomes an
					// empty array here.
					return invoke(uri, sessionId, authorization, method, args == null ? new Object[0] : args);
				});
		return new LocalSession(client);
	}

	private static Object invoke(URI uri, String sessionId, String authorization, Method method, Object[] args) throws Exception {
		// Copied into a mutable list because a leading stream argument is removed below.
		List<Object> params = new ArrayList<>(Arrays.asList(args));
		List<String> types = new ArrayList<>();
		for (Class<?> c : method.getParameterTypes())
			types.add(c.getName());
		InputStream data = null;
		// Only a first argument that is a stream is handled this way; a stream in any other
		// position stays in params and goes to the JSON serializer.
		if (!params.isEmpty() && params.get(0) instanceof InputStream is) {
			// the stream goes in the body; the types still name the whole signature (HttpRuntimeInvoker)
			data = is;
			params.remove(0);
		}
		Map<String, Object> message = new HashMap<>();
		message.put("method", method.getName());
		message.put("params", params);
		message.put("parametersTypes", types);
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		// For a method taking (InputStream, String) called with a stream and "x", the message
		// holds params ["x"] but both type names, java.io.InputStream and java.lang.String.
		JsonNode.serialize(message, json, "UTF-8");

		// Every request carries the session id header, which ties the calls of one proxy together
		// on the runtime.
		HttpRequest.Builder request = HttpRequest.newBuilder(uri).header(SESSION_ID_HEADER, sessionId);
		if (authorization != null)
			request.header("Authorization", authorization);
		if (data != null) {
			InputStream body = data;
			// With a stream, the JSON moves to the Params-In-Header header and the stream becomes
			// the body; the supplier hands back that same stream each time, so it can be read only
			// once.
			request.header("Params-In-Header", json.toString(StandardCharsets.UTF_8)).POST(HttpRequest.BodyPublishers.ofInputStream(() -> body));
		} else {
			// Without a stream, the JSON itself is the body.
			request.POST(HttpRequest.BodyPublishers.ofByteArray(json.toByteArray()));
		}
		// A blocking send that reads the whole answer into memory.
		HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		// Any status other than 200, including other 2xx codes, throws with the answer's text in
		// the message.
		if (response.statusCode() != 200)
			throw new Exception("The runtime " + uri + " answered " + response.statusCode() + " to " + method.getName() + ": "
					+ new String(response.body(), StandardCharsets.UTF_8));
		Map<String, Object> options = new HashMap<>();
		for (String o : new String[] { "PARSE_BSON_DATATYPE", "INTEGER_AS_INTEGER_OR_LONG", "KEEP_NULL_ITEM", "KEEP_NULL_VALUE" })
			options.put(o, true);
		Object result = JsonUtils.jsonNodeToObject(new ByteArrayInputStream(response.body()), "UTF-8", options);
		Class<?> type = method.getReturnType();
		// Parsed numbers may come back as another Number type, so they are narrowed to a declared
		// int or long: a Long 5 for an int method returns Integer 5, and a value beyond int range
		// keeps only its low 32 bits.
		if (result instanceof Number n) {
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
		}
		// A void method returns null whatever the answer held; any other method gets the parsed
		// object as it is, so a result that doesn't fit the declared type fails when the proxy
		// returns it.
		return type == void.class ? null : result;
	}
}
