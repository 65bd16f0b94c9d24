/*
 * Checks end to end that a runtime set up for metadata harvesting writes xDG models to its output
 * folder and sends them to a harvester. The test starts a HarvesterServer, adds a
 * metadataHarvester node pointing at it to the sample runtime's engineParameters.xml, starts the
 * runtime through EngineStartTest helpers and drives it with the admin IEngineClient. It puts and
 * runs a delivery that carries a model. It then polls the server's received.txt until two entries
 * arrive and compares the stored files with those in the runtime's xdg folder. A second delivery
 * without a model must add neither a file nor an entry.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.stubs.harvester.HarvesterServer;
import com.zenriza.engine.core.IEngineClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The xDG harvest of a runtime with a &lt;metadataHarvester&gt; node: the model
 * that a delivery carries is written to the output folder and sent to the
 * harvester (its stand-in here) when the delivery is put into the repository,
 * and again with its session at the end of each run.
 */
class XdgHarvestTest {

	/**
	 * Minimal model with one datastore; the CUSTOMER datastore is looked for in both the put file
	 * and the run file to show the model is carried through.
	 */
	private static final String MODEL = "<xdg:model xmlns:xdg=\"http://www.drarara.com/xdi/xdg\" name=\"hello\">"
			+ "<datastore name=\"CUSTOMER\"/></xdg:model>";
	/**
	 * The %s slot takes the model, or an empty string for a delivery without one; proc1, the only
	 * begin process, is what the put file reports as xdiProcessSourceId.
	 */
	private static final String DELIVERY = "<delivery id=\"hello\" configurationCode=\"DEV\" processId=\"proc1\">%s"
			+ "<process actionName=\"main\" isBeginProcess=\"true\" id=\"proc1\"/></delivery>";

	/**
	 * JUnit creates and removes this folder; it holds the runtime copy, its log and the harvested
	 * files.
	 */
	@TempDir
	Path tmp;
	Process runtime;
	HarvesterServer harvester;

	/**
	 * The harvester is checked for null because the test can fail before it is created.
	 */
	@AfterEach
	void stop() throws InterruptedException {
		if (harvester != null)
			harvester.stop();
		EngineStartTest.stopRuntime(runtime);
	}

	@Test
	void theModelOfADeliveryIsHarvestedWhenPutAndAfterEachRun() throws Exception {
		// Port 0 is passed and the real port is read back with getPort; received files go under
		// tmp/harvested, and the token must match the one written into the runtime's
		// configuration.
		harvester = new HarvesterServer(0, "/api/harvest", tmp.resolve("harvested"), "secret");
		harvester.start();
		Path folder = tmp.resolve("runtime");
		EngineStartTest.copySampleRuntime(folder);
		Path conf = folder.resolve("properties/engineParameters.xml");
		// Puts the metadataHarvester node just before the closing repository tag, making it the
		// last child of repository; endpoint, harvesting path and token must match the server
		// above.
		Files.writeString(conf, Files.readString(conf).replace("</repository>",
				"<metadataHarvester outputFolder=\"xdg\" apiEndpoint=\"http://127.0.0.1:" + harvester.getPort() + "\" harvestingPath=\"api/harvest\""
						+ " authorizationToken=\"secret\" defaultInitiativeUrn=\"urn:test\"/></repository>"));
		EngineStartTest.Started started = EngineStartTest.startOnFreePort(folder, tmp.resolve("runtime.log"));
		runtime = started.process();
		IEngineClient engine = started.admin();

		// Putting alone must write xdg/hello.xdg, named after the delivery, with the model and
		// source process id but no session element.
		engine.putDelivery(new ByteArrayInputStream(String.format(DELIVERY, MODEL).getBytes(StandardCharsets.UTF_8)), Map.of("name", "hello"));
		String put = Files.readString(folder.resolve("xdg/hello.xdg"));
		assertTrue(put.contains("<xdg:model") && put.contains("<datastore name=\"CUSTOMER\"/>") && put.contains("xdiProcessSourceId=\"proc1\""), put);
		assertFalse(put.contains("<session"), put);

		// the run's model, once written, is sent: both reach the harvester, which stores them as they were written
		String sessionId = engine.executeDelivery("hello", Map.of());
		// received.txt gets one line per harvested model, so the wait expects two: the put model,
		// then the run model.
		Path received = tmp.resolve("harvested/received.txt");
		waitFor(() -> Files.exists(received) && Files.readAllLines(received).size() == 2);
		// The run's file is named after the session id returned by executeDelivery.
		Path ran = folder.resolve("xdg/" + sessionId + ".xdg");
		String run = Files.readString(ran);
		assertTrue(run.contains("<datastore name=\"CUSTOMER\"/>") && run.contains("sessionId=\"" + sessionId + "\"") && run.contains("status=\"EXECUTED\""), run);
		assertTrue(run.contains("<statistic name=\"duration\"") && run.contains("<statistic name=\"errorNumber\" value=\"0\"/>"), run);
		List<String> lines = Files.readAllLines(received);
		// The first space-separated token of each line is the stored file name; the query part
		// carries the initiative urn URL-encoded, so urn:test becomes urn%3Atest.
		assertTrue(lines.get(0).contains("initiativeUrn=urn%3Atest&xdiSourceId="), lines.toString());
		assertEquals(put, Files.readString(tmp.resolve("harvested/" + lines.get(0).split(" ")[0])));
		assertEquals(run, Files.readString(tmp.resolve("harvested/" + lines.get(1).split(" ")[0])));

		// a delivery that carries no model gives nothing to harvest
		engine.putDelivery(new ByteArrayInputStream(String.format(DELIVERY, "").getBytes(StandardCharsets.UTF_8)), Map.of("name", "plain"));
		String plain = engine.executeDelivery("plain", Map.of());
		// isRunningSession only shows the session ended; the extra second gives any late write or
		// harvest time to appear before the folder and received.txt are checked.
		waitFor(() -> !engine.isRunningSession(plain));
		Thread.sleep(1000);
		try (Stream<Path> written = Files.list(folder.resolve("xdg"))) {
			// Only the two earlier files may be there; the names are sorted so the check does not
			// depend on listing order.
			assertEquals(List.of(ran.getFileName().toString(), "hello.xdg"), written.map(p -> p.getFileName().toString()).sorted().toList());
		}
		assertEquals(2, Files.readAllLines(received).size());
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * Polls every 300 ms and fails with "timed out" after 30 seconds; an exception from the
	 * condition is not caught, which is why the received.txt check tests Files.exists before
	 * reading.
	 */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.met()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(300);
		}
	}
}
