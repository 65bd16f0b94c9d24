/*
 * Runs the engine's main class in separate JVMs, each working in its own copy of the sample
 * runtime folder, and checks its answers over HTTP: the JSON client endpoint, the health endpoint,
 * and the REST and SOAP web services. One runtime is started on a free loopback port before all
 * tests and stopped after them, and the static fields tmp, runtime, output and port share it with
 * the tests. Those tests deploy deliveries into its folder, while the start-failure and
 * delivery-folder tests launch runtimes of their own on fresh copies. A folder is made by
 * copyRuntime, the java command by startRuntime with the tests' class path, and startOnFreePort
 * polls the client API until it answers; SchedulerTest reuses these helpers.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.EngineFactory;
import com.zenriza.engine.core.IEngineClient;

import java.io.File;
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

	/**
	 * Shared by the whole class: every runtime copy and every log lives under it, and the
	 * deploying tests write straight into tmp/started, the folder of the shared runtime.
	 */
	@TempDir
	static Path tmp;
	static Process runtime;
	/**
	 * Log of the shared runtime: the merged standard output and error of its process.
	 */
	static Path output;
	static int port;
	/**
	 * One client, reused by every request of the class.
	 */
	static final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Copies the sample folder to "started" (which also runs -updatedb in it), then returns only
	 * once the client API of the new runtime answers, so each test finds it listening.
	 */
	@BeforeAll
	static void start() throws Exception {
		output = tmp.resolve("started.log");
		Started started = startOnFreePort(copyRuntime("started"), output);
		runtime = started.process();
		port = started.port();
	}

	@AfterAll
	static void stop() throws InterruptedException {
		// stopRuntime ignores null, so if start failed before runtime was assigned this does
		// nothing.
		stopRuntime(runtime);
	}

	@Test
	void startsAndServesTheClientApi() throws Exception {
		// startOnFreePort returns as soon as getVersion answers, so by then the start message must
		// already be in the captured log.
		assertTrue(Files.readString(output).contains("Engine Started"));
		HttpResponse<String> health = get("/actuator/health");
		assertTrue(health.body().contains("\"UP\""), health.body());

		// The client endpoint takes a JSON body of method and params with basic authentication;
		// getVersion's answer must carry both "runtime" and "api" keys.
		HttpResponse<String> version = client("admin:admin", "{\"method\":\"getVersion\",\"params\":[]}");
		assertEquals(200, version.statusCode(), version.body());
		assertTrue(version.body().contains("\"runtime\"") && version.body().contains("\"api\""), version.body());
	}

	@Test
	void clientApiChecksTheUserAndItsRoles() throws Exception {
		// getVersion needs no role beyond a known user; executeDelivery needs ExecuteAPI (or Admin)
		assertEquals(200, client("monitor:monitor", "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
		// A known user without the needed role gets 403, which differs from the 401 of the two
		// calls below.
		assertEquals(403, client("monitor:monitor", "{\"method\":\"executeDelivery\",\"params\":[\"none\",{}]}").statusCode());
		// With null credentials client sends no Authorization header at all, which is refused like
		// a wrong password.
		assertEquals(401, client(null, "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
		assertEquals(401, client("admin:wrong", "{\"method\":\"getVersion\",\"params\":[]}").statusCode());
	}

	@Test
	void engineFactoryCallsTheApiOverHttp() throws Exception {
		// The factory's remote object sends each call over HTTP on the given port; a refused call
		// comes back as an exception whose message holds the 403 status.
		IEngineClient admin = EngineFactory.getEngine("127.0.0.1", port, Map.of("user", "admin", "password", "admin")).getRemoteObject();
		assertTrue(admin.getVersion().containsKey("runtime"));
		IEngineClient monitor = EngineFactory.getEngine("127.0.0.1", port, Map.of("user", "monitor", "password", "monitor")).getRemoteObject();
		Exception e = assertThrows(Exception.class, () -> monitor.executeDelivery("none", Map.of()));
		assertTrue(e.getMessage().contains("403"), e.getMessage());
	}

	@Test
	void startStopsOnAMissingConfigurationFile() throws Exception {
		Path log = tmp.resolve("noconf.log");
		// The configuration path names a file absent from the copy, so the process must end by
		// itself within 120 s with a nonzero exit code; waitFor returns false on timeout and fails
		// the assertion.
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
		// Cuts the text from the first "<security" through the end of the first "</security>",
		// removing the whole node; this needs both tags in the copied file, since indexOf gives -1
		// otherwise and substring throws.
		Files.writeString(conf, xml.substring(0, xml.indexOf("<security")) + xml.substring(xml.indexOf("</security>") + "</security>".length()));
		Path log = tmp.resolve("nosecurity.log");
		Process p = startRuntime(folder, log, "-conf", "properties/engineParameters.xml", "-port", "0");
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertNotEquals(0, p.exitValue());
		assertTrue(Files.readString(log).contains("No security configuration is defined"), Files.readString(log));
	}

	/** Without repositories in the configuration, the default ones read the folder of the deliveryFolder parameter. */
	@Test
	void defaultRepositoryReadsTheDeliveryFolder() throws Exception {
		Path folder = copyRuntime("deliveryfolder");
		Path conf = folder.resolve("properties/engineParameters.xml");
		// Points the deliveryFolder parameter at delivs instead of build/deliveries; the next line
		// removes the repositories node the same way, so only the default repositories remain.
		String xml = Files.readString(conf).replace("\"deliveryFolder\" value=\"build/deliveries\"", "\"deliveryFolder\" value=\"delivs\"");
		Files.writeString(conf, xml.substring(0, xml.indexOf("<repositories>")) + xml.substring(xml.indexOf("</repositories>") + "</repositories>".length()));
		Files.createDirectories(folder.resolve("delivs/webservices"));
		Files.writeString(folder.resolve("delivs/hello.deliv"), "<delivery id=\"hello\"><process actionName=\"Main\" isBeginProcess=\"true\" id=\"p1\"/></delivery>");
		Started started = startOnFreePort(folder, tmp.resolve("deliveryfolder.log"));
		try {
			// Runs hello synchronously through a command; the return code is read from the
			// "context" map of the result.
			Map<String, Object> result = started.admin().invokeCommand(Map.of("singleCommand", "execute delivery hello synch"));
			assertEquals(1, ((Map<?, ?>) result.get("context")).get("lastExecutionDeliveryReturnCode"), result.toString());
		} finally {
			// Stops this extra runtime even when the assertion fails, so it cannot outlive the
			// test.
			stopRuntime(started.process());
		}
	}

	// deliveries of the tries below: a step of the test technology EchoStep (module "internal": the test class path)

	private static final String STEP = "<step type=\"ActionCode\" actionName=\"Main/Compute\" id=\"s1\" technology=\"" + EchoStep.class.getName()
			+ "\" module=\"internal\" toleratedError=\"false\" nbCycles=\"1\" isBeginAction=\"true\">";
	/** Web service: SUM = A + OFFSET (10), computed by rhino. */
	private static final String ADD = "<delivery id=\"add1\"><parameter vName=\"A\" type=\"String\" value=\"1\" input=\"true\"/>"
			+ "<parameter vName=\"SUM\" type=\"String\" value=\"${~/Compute/RESULT}$\" output=\"true\"/>"
			+ "<process actionName=\"Main\" isBeginProcess=\"true\" id=\"p1\">" + STEP + "<parameter vName=\"OFFSET\" type=\"String\" value=\"10\"/>"
			+ "<![CDATA[%e(rhino){ ${~/A}$ + ${OFFSET}$ }e(rhino)%]]></step></process></delivery>";

	/** The technology of the tries: publishes its substituted code as RESULT, fails on a code "fail". */
	public static class EchoStep extends com.zenriza.engine.action.common.ActionCodeTypeI {
		@Override
		public void executeSimpleCode() throws Exception {
			// The check is made after trimming, so any code whose text starts with fail throws;
			// failedSessionIsRestartedOnlyAsAsked relies on this to make its sessions fail.
			if (actionTxtCode.trim().startsWith("fail"))
				throw new Exception("asked to fail");
			// For ADD called with A = 7, the substituted code is the rhino result 7 + 10, so
			// RESULT is "17", which the delivery's SUM reads through ${~/Compute/RESULT}$.
			publishVariable("RESULT", actionTxtCode.trim(), "String", false);
		}

		@Override
		public int executeDirectBindedFetch(int numRecord, java.sql.ResultSet rs, java.sql.ResultSetMetaData rsmd) throws Exception {
			// Each row of a bind source runs the same code, and 0 reports the row as done well.
			executeSimpleCode();
			return 0;
		}
	}

	/** Puts a delivery in the web service repository of the runtime and rebuilds the web services, as a user does. */
	static void deployWebService(String name, String xml) throws Exception {
		// Goes into the webservices folder of the shared runtime; the tests deploy the same name
		// again and overwrite the file, so their order does not matter.
		Files.writeString(tmp.resolve("started/build/deliveries/webservices/" + name + ".deliv"), xml);
		// The build action makes the runtime take up the new file; without it the service would
		// not be served.
		HttpResponse<String> r = client("admin:admin", "{\"method\":\"soapServerAction\",\"params\":[{\"action\":\"build\"}]}");
		assertEquals(200, r.statusCode(), r.body());
	}

	static HttpResponse<String> getAsAdmin(String path) throws Exception {
		// Unlike get, this sends admin credentials, which the web service and WSDL URLs are called
		// with.
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String contentType, String soapAction, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).POST(HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", contentType).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		// The REST call passes null and sends no SOAPAction header; the SOAP calls pass the quoted
		// service name.
		if (soapAction != null)
			b.header("SOAPAction", soapAction);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String command(String line) throws Exception {
		// The line is put into the JSON text as it is, so it must hold no double quote or
		// backslash; the raw JSON answer is returned for text searches.
		HttpResponse<String> r = client("admin:admin", "{\"method\":\"invokeCommand\",\"params\":[{\"singleCommand\":\"" + line + "\"}]}");
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/** REST v1 answers the outputs of the delivery (Saxon-HE writes them). */
	@Test
	void restV1AnswersTheOutputs() throws Exception {
		deployWebService("Add", ADD);
		// The element A = 7 plus the step's OFFSET of 10 must come back as SUM 17.
		HttpResponse<String> r = post("/rest/DeliveryService/1/Add", "text/xml; charset=UTF-8", null,
				"<w:AddInput xmlns:w=\"http://torrimex.com/document/literal/wrapped\"><A>7</A></w:AddInput>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<SUM>17</SUM>"), r.body());
	}

	@Test
	void restV1GetTakesTheQueryParameters() throws Exception {
		deployWebService("Add", ADD);
		// A comes from the query string: 5 + 10 gives SUM 15.
		HttpResponse<String> r = getAsAdmin("/rest/DeliveryService/1/Add?A=5");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<SUM>15</SUM>"), r.body());
	}

	/** Each WSDL URL serves its own document and address, and a call shaped as it says gets the outputs. */
	@Test
	void eachWsdlDescribesTheCallsItsServiceAnswers() throws Exception {
		deployWebService("Add", ADD);
		// The WS-I WSDL is document/literal wrapped: the input of each service is an element named
		// after it, here AddInput.
		HttpResponse<String> wsi = getAsAdmin("/wsi/DeliverableService?WSDL");
		assertTrue(wsi.body().contains("targetNamespace=\"http://torrimex.com/document/literal/wrapped\"") && wsi.body().contains("/wsi/DeliverableService\""), wsi.body());
		assertTrue(wsi.body().contains("<xs:element name=\"AddInput\">"), wsi.body());
		// The non-WS-I WSDL uses one generic input element, torrimexInput, with the delivery's
		// parameters in a userParameters element.
		HttpResponse<String> nonWsi = getAsAdmin("/nonwsi/NonWsiDeliverableService?WSDL");
		assertTrue(nonWsi.body().contains("targetNamespace=\"http://torrimex.com/xsd/standard\"") && nonWsi.body().contains("/nonwsi/NonWsiDeliverableService\""), nonWsi.body());
		assertTrue(nonWsi.body().contains("element=\"tns:torrimexInput\"") && nonWsi.body().contains("element=\"userParameters\""), nonWsi.body());

		String envelope = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>%s</e:Body></e:Envelope>";
		// A wrapped call, A = 3, answers AddOutput with SUM 13.
		HttpResponse<String> r = post("/wsi/DeliverableService", "text/xml; charset=UTF-8", "\"Add\"",
				envelope.formatted("<w:AddInput xmlns:w=\"http://torrimex.com/document/literal/wrapped\"><A>3</A></w:AddInput>"));
		assertTrue(r.body().contains("AddOutput") && r.body().contains("<SUM>13</SUM>"), r.body());
		// The non-WS-I call puts userParameters beside torrimexInput in the body; A = 4 gives SUM
		// 14, inside userParameters of torrimexOutput.
		r = post("/nonwsi/NonWsiDeliverableService", "text/xml; charset=UTF-8", "\"Add\"",
				envelope.formatted("<s:torrimexInput xmlns:s=\"http://torrimex.com/xsd/standard\"/><userParameters><A>4</A></userParameters>"));
		assertTrue(r.body().contains("torrimexOutput") && r.body().contains("<userParameters><SUM>14</SUM></userParameters>"), r.body());
	}

	/** A failed session is restarted autoRestartNumber times, not at all without it. */
	@Test
	void failedSessionIsRestartedOnlyAsAsked() throws Exception {
		// The %s takes the delivery's extra attributes: none for Fail, autoRestartNumber="1" for
		// FailRetry.
		String fail = "<delivery id=\"f1\"%s><process actionName=\"Main\" isBeginProcess=\"true\" id=\"p1\">" + STEP + "fail</step></process></delivery>";
		Files.writeString(tmp.resolve("started/build/deliveries/Fail.deliv"), fail.formatted(""));
		Files.writeString(tmp.resolve("started/build/deliveries/FailRetry.deliv"), fail.formatted(" autoRestartNumber=\"1\""));
		// executeDelivery answers the session id as a JSON string; removing the quotes leaves the
		// bare id for getSessionInfo.
		String once = client("admin:admin", "{\"method\":\"executeDelivery\",\"params\":[\"Fail\",{}]}").body().replace("\"", "");
		String twice = client("admin:admin", "{\"method\":\"executeDelivery\",\"params\":[\"FailRetry\",{}]}").body().replace("\"", "");
		String info = "";
		// Polls every 500 ms, for up to 60 s, until the retried session shows its second run and
		// its failed status; one restart means two runs in all.
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !(info.contains("\"iter\":2") && info.contains("\"status\":-1")); Thread.sleep(500))
			info = client("admin:admin", "{\"method\":\"getSessionInfo\",\"params\":[\"" + twice + "\"]}").body();
		assertTrue(info.contains("\"iter\":2") && info.contains("RESTART") && info.contains("\"status\":-1"), info);
		// Read without polling: the waiting above leaves the session without restart time to have
		// ended.
		info = client("admin:admin", "{\"method\":\"getSessionInfo\",\"params\":[\"" + once + "\"]}").body();
		assertTrue(info.contains("\"status\":-1") && !info.contains("RESTART"), info);
	}

	/** get connections lists the API clients, the IP: entries with their lastAccess text. */
	@Test
	void getConnectionsListsTheClients() throws Exception {
		// Two admin API calls put this client among the connections before they are listed.
		client("admin:admin", "{\"method\":\"getLstDeliveries\",\"params\":[{}]}");
		client("admin:admin", "{\"method\":\"getLstDeliveries\",\"params\":[{}]}");
		String out = command("get connections");
		// "For input string" is the message of a failed number parse, so its absence shows each
		// entry's text was read without such an error.
		assertTrue(out.contains("127.0.0.1") && out.contains("admin") && !out.contains("For input string"), out);
	}

	/** A configuration that names a step parameter changes what the step computes. */
	@Test
	void configurationSetsAStepParameter() throws Exception {
		// Turns ADD into delivery c1, with configurations DEV and PROD, where PROD sets the OFFSET
		// parameter of step s1 to 100.
		Files.writeString(tmp.resolve("started/build/deliveries/Conf.deliv"), ADD.replace("<delivery id=\"add1\">",
				"<delivery id=\"c1\" configurationCode=\"DEV PROD\"><configuration name=\"PROD\"><value key=\"s1/@OFFSET\">100</value></configuration>"));
		// returnCodePath makes RESULT the return code: A's default 1 + OFFSET 10 = 11 without a
		// configuration.
		assertTrue(command("execute delivery Conf synch returnCodePath ~/Compute/RESULT").contains("\"lastExecutionDeliveryReturnCode\":11"));
		// With PROD the same step computes 1 + 100 = 101.
		String out = command("execute delivery Conf configuration PROD synch returnCodePath ~/Compute/RESULT");
		assertTrue(out.contains("\"lastExecutionDeliveryReturnCode\":101"), out);
	}

	/**
	 * Sends no credentials; it serves the health endpoint.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A null credentials argument leaves the request without an Authorization header, for the 401
	 * checks.
	 */
	static HttpResponse<String> client(String credentials, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/client/"))
				.POST(HttpRequest.BodyPublishers.ofString(json));
		if (credentials != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static Path copyRuntime(String name) throws Exception {
		Path target = tmp.resolve(name);
		copySampleRuntime(target);
		return target;
	}

	/**
	 * The sample runtime folder as shipped (without what a runtime started in it has written), with the tables of
	 * its RDBMS session log made by -updatedb, as README's start does.
	 */
	static void copySampleRuntime(Path target) throws Exception {
		// Relative to the working folder of the test JVM.
		Path source = Paths.get("runtime");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields each folder before its contents, so every folder exists before its
			// files are copied into it.
			for (Path f : (Iterable<Path>) files::iterator) {
				String relative = source.relativize(f).toString();
				// Skips these top-level folders and all below them: what a runtime run writes, and
				// lib.
				if (relative.matches("(internalDb|db|lib|log|temp|wsdl|build/cache)(/.*)?"))
					continue;
				if (Files.isDirectory(f))
					Files.createDirectories(target.resolve(relative));
				else
					Files.copy(f, target.resolve(relative));
			}
		}
		// Runs -updatedb as its own process, with its log beside the target folder, and waits up
		// to 120 s; on timeout it is killed, and its exit code is not checked.
		Process update = startRuntime(target, target.resolveSibling(target.getFileName() + "-updatedb.log"), "-conf", "properties/engineParameters.xml", "-updatedb");
		if (!update.waitFor(120, TimeUnit.SECONDS))
			update.destroyForcibly();
	}

	/** A runtime started by the tests: its process, its port and a client of its API as admin. */
	record Started(Process process, int port, IEngineClient admin) {
	}

	/** Starts the runtime of the folder on a free port of 127.0.0.1 and waits (up to 180 s) until its client API answers. */
	static Started startOnFreePort(Path folder, Path log) throws Exception {
		// Port 0 lets the system pick a free loopback port; the socket is closed right away so the
		// runtime can bind that port.
		int free;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			free = s.getLocalPort();
		}
		Process p = startRuntime(folder, log, "-conf", "properties/engineParameters.xml", "-port", String.valueOf(free));
		// The remote object is made before the runtime listens; its calls fail until then.
		IEngineClient admin = EngineFactory.getEngine("127.0.0.1", free, Map.of("user", "admin", "password", "admin")).getRemoteObject();
		// Tries getVersion every 500 ms until it answers, 180 s pass, or the process dies; the
		// first answer returns the started runtime.
		for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end && p.isAlive(); Thread.sleep(500)) {
			try {
				admin.getVersion();
				return new Started(p, free, admin);
			} catch (Exception e) {
				// not listening yet
			}
		}
		// The log is read before the process is stopped so the error can show why the runtime did
		// not start.
		String out = Files.readString(log);
		stopRuntime(p);
		throw new AssertionError("The runtime did not start:\n" + out);
	}

	/** Stops a runtime started by the tests (none: null), forcibly after 30 s. */
	static void stopRuntime(Process runtime) throws InterruptedException {
		if (runtime != null) {
			// destroy asks for a normal end first; only a process still alive after 30 s is killed
			// forcibly and waited for.
			runtime.destroy();
			if (!runtime.waitFor(30, TimeUnit.SECONDS))
				runtime.destroyForcibly().waitFor();
		}
	}

	static Process startRuntime(Path folder, Path log, String... args) throws Exception {
		// Uses the java of the running JVM; the log4j configuration path is relative, resolved in
		// the runtime folder that becomes the working folder below.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				"-Dlog4j2.configurationFile=properties/log4j2.xml", EngineStartI.class.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into standard output, and both go to the log file.
		return new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/** The class path of the tests, absolute (the tests may run in a class loader of their launcher). */
	static String classPath() throws URISyntaxException {
		List<String> cp = new ArrayList<>();
		// Collects the URLs of every URLClassLoader from the test's loader up to the root; a
		// launcher may load the tests that way, outside java.class.path.
		for (ClassLoader cl = EngineStartTest.class.getClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader u) {
				for (URL url : u.getURLs())
					cp.add(Paths.get(url.toURI()).toString());
			}
		}
		// Entries of java.class.path are made absolute, since the child runs in another working
		// folder where relative entries would not resolve.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.add(new File(e).getAbsolutePath());
		return String.join(File.pathSeparator, cp);
	}
}
