/*
 * Drives one runtime copy through two starts so that the second knows the earlier sessions only
 * from its HSQLDB session log. The @BeforeAll writes two deliveries, runs -updatedb, runs both
 * deliveries to their end, stops and starts again; the static client and runtime are then shared
 * by the tests. They run in @Order because the restart and the purge change the sessions that the
 * earlier tests read.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.IEngineClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RDBMS session log of the sample runtime folder (a copy): -updatedb, a run of a
 * delivery that ends well and of one that fails, then a new start of the runtime, which
 * reads the sessions back from the log only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionLogRestartTest {

	/** A step that fails when the file that its code names does not exist (in the runtime folder). */
	public static class FileCheckAction extends ActionCodeTypeI {
		@Override
		public void executeSimpleCode() throws Exception {
			// The path is relative, so it is resolved in the runtime's working folder, the copy.
			String file = actionTxtCode.trim();
			if (!new File(file).exists())
				throw new Exception("No file " + file);
		}

		@Override
		public int executeDirectBindedFetch(int numRecord, ResultSet rs, ResultSetMetaData rsmd) {
			return 0;
		}
	}

	/**
	 * Placeholders: action name, step id, isBeginAction, and the file to check as step code.
	 */
	static final String STEP = "<step actionName=\"%s\" id=\"%s\" type=\"Code\" technology=\"" + FileCheckAction.class.getName()
			+ "\" toleratedError=\"false\" nbCycles=\"1\" isBeginAction=\"%s\"><![CDATA[%s]]></step>";

	@TempDir
	static Path tmp;
	static Path folder;
	static Process runtime;
	static IEngineClient client;
	/**
	 * Session ids of the delivery that ends well and of the one that fails, kept across the
	 * restart for the tests.
	 */
	static String okId, failedId;

	@BeforeAll
	static void runThenRestart() throws Exception {
		folder = tmp.resolve("runtime");
		EngineStartTest.copySampleRuntime(folder);
		Path deliveries = folder.resolve("build/deliveries");
		// logok checks a file every copy has, so its session ends with status 1.
		Files.writeString(deliveries.resolve("logok.deliv"), "<delivery id=\"logok-1\"><process actionName=\"Main\" isBeginProcess=\"true\">"
				+ STEP.formatted("Main/Only", "o1", "true", "properties/engineParameters.xml") + "</process></delivery>");
		// autoRestartNumber -1: no automatic restart, the test restarts it
		Files.writeString(deliveries.resolve("logfail.deliv"), "<delivery id=\"logfail-1\" autoRestartNumber=\"-1\"><process actionName=\"Main\" isBeginProcess=\"true\">"
				+ STEP.formatted("Main/First", "f1", "true", "properties/engineParameters.xml") + STEP.formatted("Main/Second", "f2", "false", "marker.txt")
				+ "<link id=\"l1\" sourceName=\"Main/First\" targetName=\"Main/Second\" type=\"OK\" mandatory=\"1\"/></process></delivery>");

		// The update must finish within 120 s and log Updated to: V1700.
		Path log = tmp.resolve("updatedb.log");
		Process update = EngineStartTest.startRuntime(folder, log, "-conf", "properties/engineParameters.xml", "-updatedb");
		assertTrue(update.waitFor(120, TimeUnit.SECONDS));
		assertTrue(Files.readString(log).contains("Updated to: V1700"), Files.readString(log));

		start("first");
		okId = client.executeDelivery("logok", Map.of());
		// logfail fails at Second, since marker.txt does not exist yet, after First ends well and
		// its OK link leads on.
		failedId = client.executeDelivery("logfail", Map.of());
		assertEquals(1, waitEnd(okId, 0).get("status"), () -> read(tmp.resolve("first.log")));
		assertEquals(-1, waitEnd(failedId, 0).get("status"), () -> read(tmp.resolve("first.log")));
		// Stopping and starting a new process leaves the second runtime only the log to learn the
		// sessions from.
		stop();
		start("second");
	}

	static void start(String name) throws Exception {
		EngineStartTest.Started started = EngineStartTest.startOnFreePort(folder, tmp.resolve(name + ".log"));
		runtime = started.process();
		client = started.admin();
	}

	static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	@AfterAll
	static void stop() throws InterruptedException {
		EngineStartTest.stopRuntime(runtime);
		// Cleared so that the call from @AfterAll, after
		// purgeRemovesTheOlderSessionsWithAllTheirRows has already stopped the runtime, does
		// nothing.
		runtime = null;
	}

	/** The session information once the session has ended in the given iteration (or a later one). */
	static Map<String, Object> waitEnd(String id, int iter) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		Map<String, Object> info = null;
		while (System.currentTimeMillis() < end) {
			info = client.getSessionInfo(id);
			// A session counts as ended once it has an end date, a status other than 10 and an
			// iteration of at least iter; a missing iter counts as 0, so iter 0 accepts any.
			if (info != null && info.get("endDate") != null && ((Number) info.get("status")).intValue() != 10
					&& ((Number) info.getOrDefault("iter", 0)).intValue() >= iter)
				return info;
			Thread.sleep(300);
		}
		throw new AssertionError("The session did not end: " + info);
	}

	@Test
	@Order(1)
	void readsTheSessionsBackFromTheLogAfterARestart() throws Exception {
		// nbSessions -1 lists every session, here those reloaded from the log.
		Map<String, Map<String, Object>> sessions = client.getLstSession(Map.of("nbSessions", -1));
		assertEquals(1, sessions.get(okId).get("status"));
		assertEquals(-1, sessions.get(failedId).get("status"));
		assertEquals("logfail-1", sessions.get(failedId).get("deliveryId"));

		Map<String, Map<String, Object>> variables = client.getLstRootSessionVariables(okId);
		// CORE_DELIVERY_ID holds the id written in the delivery, not its file name.
		assertEquals("logok-1", variables.get("CORE_DELIVERY_ID").get("value"), String.valueOf(variables));

		// the actions: First ended well, Second failed, and is the error of the session
		assertEquals(1, client.getActionExtInfo(failedId, "f1").get("state"));
		Map<String, Object> second = client.getActionExtInfo(failedId, "f2");
		assertEquals(-1, second.get("state"));
		assertNotNull(second.get("endDate"));
		Map<String, Map<String, Object>> errors = client.getLstSessionErrors(failedId);
		// The error is keyed by step id and named after the failing action's CORE_RET_MESS
		// variable.
		assertEquals("Main/Second/CORE_RET_MESS", errors.get("f2").get("name"), String.valueOf(errors));
		assertTrue(client.getLstSessionErrors(okId).isEmpty());
	}

	@Test
	@Order(2)
	void restartsAFailedSessionReloadedFromTheLog() throws Exception {
		// The iteration reloaded from the log, so the wait below can ask for the next one.
		int iter = ((Number) client.getSessionInfo(failedId).get("iter")).intValue();
		// Creating marker.txt lets Second succeed on the restart.
		Files.writeString(folder.resolve("marker.txt"), "");
		assertEquals(2, client.restartSession(failedId));
		// Waiting for iteration iter + 1 keeps the old, already ended iteration from counting as
		// the end.
		Map<String, Object> info = waitEnd(failedId, iter + 1);
		assertEquals(1, info.get("status"), String.valueOf(info));
		assertEquals(iter + 1, info.get("iter"));
		assertEquals(1, client.getActionExtInfo(failedId, "f2").get("state"));
	}

	@Test
	@Order(3)
	void purgeRemovesTheOlderSessionsWithAllTheirRows() throws Exception {
		// A second logok session, so keep 1 has an older one, okId, to purge.
		String newest = client.executeDelivery("logok", Map.of());
		waitEnd(newest, 0);
		// the older session of logok leaves the log; the restarted session, in memory, stays listed
		client.invokeCommand(Map.of("singleCommand", "purge keep 1 session sessionname logok"));
		assertEquals(Set.of(newest, failedId), client.getLstSession(Map.of("nbSessions", -1)).keySet());
		// The runtime is stopped before the database file is opened directly.
		stop();

		// shutdown=true closes the file database when this connection closes.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + folder.resolve("db/sessionlog") + ";shutdown=true", "SA", "")) {
			for (String table : new String[] { "XDI_SESSION", "XDI_VARIABLE", "XDI_ACTION" }) {
				// All rows of the purged session are gone from the session, variable and action
				// tables, while the newest session keeps rows in each.
				assertEquals(0, count(c, "SELECT COUNT(*) FROM XDI." + table + " WHERE SESS_ID = '" + okId + "'"), table);
				assertTrue(count(c, "SELECT COUNT(*) FROM XDI." + table + " WHERE SESS_ID = '" + newest + "'") > 0, table);
			}
			// the link of the failed delivery: one row, its last state
			assertEquals(1, count(c, "SELECT COUNT(*) FROM XDI.XDI_LINK WHERE LINK_ID = 'l1' AND SESS_ID = '" + failedId + "'"));
			// the delivery stays while a session runs it
			assertEquals(2, count(c, "SELECT COUNT(*) FROM XDI.XDI_DELIVERY"));
		}
	}

	/**
	 * Runs a single-value query and returns the first column of its first row.
	 */
	static int count(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
