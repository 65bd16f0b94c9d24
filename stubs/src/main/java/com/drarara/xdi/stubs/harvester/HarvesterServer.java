/*
 * Stand-in for the xDG harvester: the outside server to which the runtime's XdgHarvestingPublisher
 * (com.drarara.xdi.runtime.xdg, configured by the <metadataHarvester> node of engineParameters.xml:
 * apiEndpoint + harvestingPath, authorizationToken) posts the xDG models of the deliveries put into a
 * repository and of the sessions that end. The harvester can't be had; this small HTTP server takes its
 * place and stores what it receives.
 */
package com.drarara.xdi.stubs.harvester;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes the models on <code>POST &lt;path&gt;?initiativeUrn=..&amp;xdiSourceId=..</code> with the header
 * <code>Authorization: Bearer &lt;token&gt;</code> (any token when none is set, else that one; 401 otherwise):
 * each body is stored in the folder as <code>&lt;n&gt;-&lt;xdiSourceId&gt;.xdg</code> and a line
 * <code>&lt;file&gt; &lt;query&gt;</code> is added to <code>received.txt</code>. It answers 201 with the file name.
 */
public class HarvesterServer {

	private final HttpServer server;
	private final Path folder;
	private final String token;
	private final AtomicInteger count = new AtomicInteger();

	/**
	 * @param path the harvesting path (the runtime's harvestingPath), "/" for any
	 * @param token the expected bearer token, or null to accept any
	 */
	public HarvesterServer(int port, String path, Path folder, String token) throws IOException {
		this.folder = Files.createDirectories(folder);
		this.token = token;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path.startsWith("/") ? path : "/" + path, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "POST only");
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7
					|| token != null && !authorization.substring(7).equals(token)) {
				answer(exchange, 401, "a valid bearer token is required");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String sourceId = query(query).getOrDefault("xdiSourceId", "model").replaceAll("[^A-Za-z0-9._-]", "_");
			String file = String.format("%04d-%s.xdg", count.incrementAndGet(), sourceId);
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, folder.resolve(file));
			}
			synchronized (this) {
				Files.writeString(folder.resolve("received.txt"), file + " " + (query == null ? "" : query) + System.lineSeparator(),
						StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			System.out.println("Received " + exchange.getRequestURI() + " -> " + file);
			answer(exchange, 201, file);
		}
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** <code>-port p</code> (8090), <code>-path harvestingPath</code> (/), <code>-folder f</code> (harvested), <code>-token t</code>. */
	public static void main(String[] args) throws IOException {
		int port = 8090;
		String path = "/", folder = "harvested", token = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "-port" -> port = Integer.parseInt(args[i + 1]);
				case "-path" -> path = args[i + 1];
				case "-folder" -> folder = args[i + 1];
				case "-token" -> token = args[i + 1];
				default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (-port, -path, -folder, -token)");
			}
		}
		HarvesterServer server = new HarvesterServer(port, path, Paths.get(folder), token);
		server.start();
		System.out.println("xDG harvester stand-in on http://127.0.0.1:" + server.getPort() + (path.startsWith("/") ? path : "/" + path)
				+ ", storing into " + Paths.get(folder).toAbsolutePath());
	}
}
