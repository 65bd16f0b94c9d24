package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.EngineFactory;
import com.zenriza.engine.core.IEngineClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts EngineStartI on a copy of the sample runtime folder (in its own JVM,
 * the runtime's paths being relative to its working folder) and checks its
 * HTTP answers.
 */
class EngineStartTest {

	@TempDir
	static Path tmp;
	static Process runtime;
	static Path output;
	static int port;
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path folder = copyRuntime("started");
		output = tmp.resolve("started.log");
		runtime = startRuntime(folder, output, "-conf", "properties/engineParameters.xml", "-port", String.valueOf(port));
		long end = System.currentTimeMillis() + 180_000;
		while (System.currentTimeMillis() < end && runtime.isAlive()) {
			try {
				if (get("/actuator/health").statusCode() == 200)
					return;
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError("The runtime did not start:\n" + Files.readString(output));
	}

	@AfterAll
	static void stop() throws InterruptedException {
		if (runtime != null) {
			runtime.destroy();
			if (!runtime.waitFor(20, TimeUnit.SECONDS))
				runtime.destroyForcibly();
		}
	}

	@Test
	void startsAndServesTheClientApi() throws Exception {
		assertTrue(Files.readString(output).contains("Engine Started"));
		HttpResponse<String> health = get("/actuator/health");
		assertTrue(health.body().contains("\"UP\""), health.body());

		HttpResponse<String> version = client("admin:admin", "{\"method\":\"getVersion\",\"params\":[]}");
		assertEquals(200, version.statusCode(), version.body());
		assertTrue(version.body().contains("\"runtime\"") && version.body().contains("\"api\""), version.body());
	}

	@Test
	void clientApiChecksTheUserAndItsRoles() throws Exception {
		// getVersion needs no role beyond a known user; executeDelivery needs ExecuteAPI (or Admin)
		assertEquals(200, client("monitor:monitor", "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
		assertEquals(403, client("monitor:monitor", "{\"method\":\"executeDelivery\",\"params\":[\"none\",{}]}").statusCode());
		assertEquals(401, client(null, "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
		assertEquals(401, client("admin:wrong", "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
	}

	@Test
	void engineFactoryCallsTheApiOverHttp() throws Exception {
		IEngineClient admin = EngineFactory.getEngine("127.0.0.1", port, Map.of("user", "admin", "password", "admin")).getRemoteObject();
		assertTrue(admin.getVersion().containsKey("runtime"));
		IEngineClient monitor = EngineFactory.getEngine("127.0.0.1", port, Map.of("user", "monitor", "password", "monitor")).getRemoteObject();
		Exception e = assertThrows(Exception.class, () -> monitor.executeDelivery("none", Map.of()));
		assertTrue(e.getMessage().contains("403"), e.getMessage());
	}

	@Test
	void startStopsOnAMissingConfigurationFile() throws Exception {
		Path log = tmp.resolve("noconf.log");
		Process p = startRuntime(copyRuntime("noconf"), log, "-conf", "properties/missing.xml", "-port", "0");
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertNotEquals(0, p.exitValue());
		assertTrue(Files.readString(log).contains("Engine parameters file not found"), Files.readString(log));
	}

	@Test
	void startStopsWithoutSecurityNode() throws Exception {
		Path folder = copyRuntime("nosecurity");
		Path conf = folder.resolve("properties/engineParameters.xml");
		String xml = Files.readString(conf);
		Files.writeString(conf, xml.substring(0, xml.indexOf("<security")) + xml.substring(xml.indexOf("</security>") + "</security>".length()));
		Path log = tmp.resolve("nosecurity.log");
		Process p = startRuntime(folder, log, "-conf", "properties/engineParameters.xml", "-port", "0");
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertNotEquals(0, p.exitValue());
		assertTrue(Files.readString(log).contains("No security configuration is defined"), Files.readString(log));
	}

	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> client(String credentials, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/client/"))
				.POST(HttpRequest.BodyPublishers.ofString(json));
		if (credentials != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static Path copyRuntime(String name) throws IOException {
		Path source = Paths.get("runtime"), target = tmp.resolve(name);
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = target.resolve(source.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t);
			}
		}
		return target;
	}

	static Process startRuntime(Path folder, Path log, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				"-Dlog4j2.configurationFile=properties/log4j2.xml", EngineStartI.class.getName()));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/** The class path of the tests, absolute (the tests may run in a class loader of their launcher). */
	static String classPath() throws URISyntaxException {
		List<String> cp = new ArrayList<>();
		for (ClassLoader cl = EngineStartTest.class.getClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader u) {
				for (URL url : u.getURLs())
					cp.add(Paths.get(url.toURI()).toString());
			}
		}
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.add(new File(e).getAbsolutePath());
		return String.join(File.pathSeparator, cp);
	}
}
