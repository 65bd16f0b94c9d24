/*
 * Runs a runtime copy whose repositories are replaced by two HTTP repositories, V1 and V2, both
 * pointing at an AnalyticsServer that serves delivery files from a temporary folder, and drives it
 * through the admin client's commands. The served layout follows each repository's settings: V1
 * finds its files under the remoteName folder, V2 under the environment then the delivery path.
 * Runtime and server are stopped in the finally block.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.stubs.analytics.AnalyticsServer;
import com.zenriza.engine.core.IEngineClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A runtime whose default repository is an HTTP repository V1 and which has an HTTP repository V2, both on the
 * analytics stand-in: it lists and runs their deliveries, caches them and refuses to put a delivery.
 */
class HttpRepositoriesTest {

	@TempDir
	Path tmp;

	@Test
	void runtimeListsAndRunsTheDeliveriesOfBothHttpRepositories() throws Exception {
		Path served = tmp.resolve("analytics");
		delivery(served.resolve("samples/hello.deliv"), "hello");
		delivery(served.resolve("dev/demo/main/hello2.deliv"), "hello2");
		// Port 0 lets the server choose its port, read back through getPort.
		AnalyticsServer analytics = new AnalyticsServer(served.toFile(), 0);
		Process runtime = null;
		try {
			String url = "http://127.0.0.1:" + analytics.getPort();
			Path folder = tmp.resolve("runtime");
			EngineStartTest.copySampleRuntime(folder);
			Path conf = folder.resolve("properties/engineParameters.xml");
			String xml = Files.readString(conf);
			// Replaces the whole repositories block of the sample configuration: analytics, V1, is
			// the default with remote name samples; analytics2, V2, uses environment dev and
			// default path demo/main.
			Files.writeString(conf, xml.substring(0, xml.indexOf("<repositories>")) + "<repositories>"
					+ "<repository name=\"analytics\" class=\"com.drarara.xdi.runtime.repository.delivery.HttpDeliveryRepositoryV1Plugin\" url=\"" + url
					+ "\" remoteName=\"samples\" default=\"true\" webservice=\"false\"/>"
					+ "<repository name=\"analytics2\" class=\"com.drarara.xdi.runtime.repository.delivery.HttpDeliveryRepositoryV2Plugin\" url=\"" + url
					+ "\" environment=\"dev\" defaultDeliveryPath=\"demo/main\" default=\"false\" webservice=\"false\"/>"
					+ xml.substring(xml.indexOf("</repositories>")));

			EngineStartTest.Started started = EngineStartTest.startOnFreePort(folder, tmp.resolve("runtime.log"));
			runtime = started.process();
			IEngineClient admin = started.admin();

			assertTrue(command(admin, "get deliveries repository analytics").contains("hello "));
			// V2 lists its deliveries with their path below the environment.
			assertTrue(command(admin, "get deliveries repository analytics2").contains("demo/main/hello2 "));
			// 1: the session ended EXECUTED
			assertEquals("1", returnCode(admin, "execute delivery hello synch"));
			// hello2 is named without a path and found through defaultDeliveryPath demo/main.
			assertEquals("1", returnCode(admin, "execute delivery hello2 repository analytics2 synch"));

			// Each run leaves a copy under build/cache/repository, in a folder named after the
			// repository and at the same relative path, with the served text.
			Path cache = folder.resolve("build/cache/repository");
			assertEquals(Files.readString(served.resolve("samples/hello.deliv")), Files.readString(cache.resolve("analytics/hello.deliv")));
			assertEquals(Files.readString(served.resolve("dev/demo/main/hello2.deliv")), Files.readString(cache.resolve("analytics2/demo/main/hello2.deliv")));

			// The HTTP repository refuses put delivery with a read-only message.
			assertTrue(command(admin, "put delivery hello").contains("read-only"));
		} finally {
			// stopRuntime accepts null, for when the start failed before runtime was set.
			EngineStartTest.stopRuntime(runtime);
			analytics.stop();
		}
	}

	private static String command(IEngineClient client, String command) throws Exception {
		return (String) client.invokeCommand(Map.of("singleCommand", command)).get("singleResult");
	}

	private static String returnCode(IEngineClient client, String command) throws Exception {
		// The return code is read from the command's context, not from its text result.
		Map<?, ?> context = (Map<?, ?>) client.invokeCommand(Map.of("singleCommand", command)).get("context");
		return String.valueOf(context.get("lastExecutionDeliveryReturnCode"));
	}

	private static void delivery(Path file, String id) throws IOException {
		Files.createDirectories(file.getParent());
		// A delivery whose only process is empty, which ends with return code 1.
		Files.writeString(file, "<delivery id=\"" + id + "\" version=\"1\"><parameter vName=\"GREETING\" value=\"hello\" type=\"String\"/>"
				+ "<process id=\"p1\" actionName=\"Main\" isBeginProcess=\"true\"/></delivery>");
	}
}
