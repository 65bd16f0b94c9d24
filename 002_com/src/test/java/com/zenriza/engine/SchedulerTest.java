/*
 * Runs the sample runtime with its scheduler in a child JVM through EngineStartTest's helpers, and
 * drives schedules through command lines of invokeCommand and the scheduling calls of
 * IEngineClient. Each test copies the sample folder into its own temporary folder, adds a minimal
 * hello delivery, and starts a runtime with start; @AfterEach stops it. start keeps the process in
 * runtime and also checks the scheduler's start message in the log. Scheduled runs are seen as
 * sessions with launchMode SCHEDULER, gathered by schedulerSessions and awaited by waitFor, which
 * polls up to 30 s.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.objects2.EngineScheduleDetail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduler of the sample runtime folder (its &lt;scheduler&gt; node, the
 * module HSQL and scripts/scheduler/tables_hsql.sql): a delivery scheduled by
 * cron through the commands runs as SCHEDULER sessions, and its schedule is
 * still there after a restart of the runtime; each schedule of one call is
 * registered with its own values, a schedule of the command line with its
 * start and end dates.
 */
class SchedulerTest {

	/**
	 * The smallest delivery scheduled here: configuration DEV and one begin process with no steps.
	 */
	private static final String DELIVERY = "<delivery id=\"hello\" configurationCode=\"DEV\" processId=\"proc1\">"
			+ "<process actionName=\"main\" isBeginProcess=\"true\" id=\"proc1\"/></delivery>";

	/**
	 * An instance field: each test gets its own folder.
	 */
	@TempDir
	Path tmp;
	Process runtime;

	@AfterEach
	void stop() throws InterruptedException {
		stopRuntime();
	}

	@Test
	void aCronScheduleRunsTheDeliveryAndSurvivesARestart() throws Exception {
		Path folder = tmp.resolve("runtime");
		EngineStartTest.copySampleRuntime(folder);
		Files.writeString(folder.resolve("build/deliveries/hello.deliv"), DELIVERY);
		// the ended sessions stay in memory (no session log here) for the whole test
		Path conf = folder.resolve("properties/engineParameters.xml");
		Files.writeString(conf, Files.readString(conf).replace("<engineParameters>",
				"<engineParameters><parameter name=\"memoryLogScanDelay\" value=\"120000\"/>"));

		IEngineClient engine = start(folder, "first.log");
		// The schedule gets variable X = 42 and fires every 3 s; triggers are named
		// kind_job-index, so this one is CRON_hello-0.
		command(engine, "schedule delivery hello scheduleName every3 var X 42 cron \"0/3 * * * * ?\"");
		assertTrue(command(engine, "get schedules").contains("every3"));
		assertTrue(command(engine, "get schedule detail every3").contains("cronExpression=0/3 * * * * ?"));

		// runs 3 s apart, with the schedule's variables
		List<String> runs = waitFor(() -> schedulerSessions(engine), 3);
		List<Long> begins = new ArrayList<>();
		for (String id : runs) {
			begins.add(((Date) engine.getSessionInfo(id).get("beginDate")).getTime());
			// Every run must see the schedule's variable X as "42".
			assertEquals("42", engine.getLstRootSessionVariables(id).get("/X").get("value"));
		}
		Collections.sort(begins);
		// from the second run on: the first may wait for the runtime's start-up
		for (int i = 2; i < begins.size(); i++)
			assertEquals(3, Math.round((begins.get(i) - begins.get(i - 1)) / 1000.0), begins.toString());

		command(engine, "pause schedule every3");
		assertEquals("Paused", engine.getTriggerDetail("CRON_hello-0").get("triggerState"));
		command(engine, "resume schedule every3");
		assertEquals("Normal", engine.getTriggerDetail("CRON_hello-0").get("triggerState"));

		// Adds the purge schedule, keeping 2 done sessions and firing every 2 s; its trigger name
		// starts with CRON_SystemPurgeOperation.
		command(engine, "schedule purge keep 2 session cron \"0/2 * * * * ?\" status done");
		String purge = engine.getLstTriggers().stream().filter(t -> t.startsWith("CRON_SystemPurgeOperation")).findFirst().orElseThrow();
		assertEquals("2", engine.getTriggerDetail(purge).get("purgeSize"));
		// Waits until the purge trigger has a lastExecution, that is until it has fired once.
		waitFor(() -> engine.getTriggerDetail(purge).get("lastExecution") == null ? List.of() : List.of("fired"), 1);

		// the schedules are kept in the scheduler database of the runtime folder
		stopRuntime();
		// Same folder, new port: both the schedule and the purge trigger must come back from the
		// scheduler database.
		IEngineClient restarted = start(folder, "second.log");
		assertEquals("every3", restarted.getLstSchedules(null).get(0).get("scheduleName"));
		assertTrue(restarted.getLstTriggers().contains(purge));
		waitFor(() -> schedulerSessions(restarted), 1);

		command(restarted, "remove schedule every3");
		assertTrue(restarted.getLstSchedules(null).isEmpty());
		// Removing the purge trigger must report 1, after which no trigger is left.
		assertEquals(1, restarted.removeJobTrigger(purge));
		assertTrue(restarted.getLstTriggers().isEmpty());
	}

	@Test
	void aSimpleScheduleAndTwoCronSchedulesOfOneCallAreAllRegistered() throws Exception {
		Path folder = tmp.resolve("runtime");
		EngineStartTest.copySampleRuntime(folder);
		Files.writeString(folder.resolve("build/deliveries/hello.deliv"), DELIVERY);
		IEngineClient engine = start(folder, "first.log");

		// The start is an hour ahead, so this single run does not fire during the test; its
		// trigger is SMPL_once-0.
		Map<String, Object> simple = new HashMap<>(Map.of("scheduleName", "later", "startTime", System.currentTimeMillis() + 3_600_000L));
		assertEquals("SMPL_once-0", engine.scheduleDeliv(schedule("once", simple)).get("triggerName"));

		Map<String, Object> a = new HashMap<>(Map.of("scheduleName", "a", "cronExpression", "0 0 1 * * ?"));
		Map<String, Object> b = new HashMap<>(Map.of("scheduleName", "b", "cronExpression", "0 0 2 * * ?"));
		// Two cron schedules in one call become CRON_twice-0 and CRON_twice-1 in list order, each
		// keeping its own scheduleName.
		engine.scheduleDeliv(schedule("twice", a, b));
		assertEquals("a", engine.getTriggerDetail("CRON_twice-0").get("scheduleName"));
		assertEquals("b", engine.getTriggerDetail("CRON_twice-1").get("scheduleName"));

		// the start and end dates of the command line bound the schedule: its first run is at its start
		command(engine, "schedule delivery hello scheduleName window start \"2100/01/01 10:00:00\" end \"2100/02/01 10:00:00\" cron \"0 0 * * * ?\"");
		// Wraps the trigger's detail map to read its next execution and end as Dates.
		EngineScheduleDetail window = new EngineScheduleDetail(engine.getTriggerDetail("CRON_hello-0"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		assertEquals(format.parse("2100/01/01 10:00:00"), window.getNextExecution());
		assertEquals(format.parse("2100/02/01 10:00:00"), window.getEndTime());
	}

	@SafeVarargs
	private static Map<String, Object> schedule(String jobName, Map<String, Object>... schedules) {
		// The map scheduleDeliv takes: job, delivery hello, executionType 1, empty
		// scheduleParameters, and the schedules in argument order.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("jobName", jobName);
		parameters.put("deliveryName", "hello");
		parameters.put("executionType", 1);
		parameters.put("scheduleParameters", new HashMap<>());
		parameters.put("listSchedules", List.of(schedules));
		return parameters;
	}

	private static String command(IEngineClient engine, String line) throws Exception {
		Map<String, Object> result = engine.invokeCommand(Map.of("singleCommand", line));
		// The text answer of a command.
		return (String) result.get("singleResult");
	}

	private static List<String> schedulerSessions(IEngineClient engine) throws Exception {
		Map<String, Object> criteria = new HashMap<>();
		criteria.put("nbSessions", -1);
		// Keeps only the sessions launched by the scheduler and returns their ids sorted.
		return engine.getLstSession(criteria).entrySet().stream().filter(e -> "SCHEDULER".equals(e.getValue().get("launchMode")))
				.map(Map.Entry::getKey).sorted().toList();
	}

	interface Poll {
		List<String> get() throws Exception;
	}

	/**
	 * Polls once at once, then every 500 ms for up to 30 s, until at least count items are found;
	 * the last list is returned, possibly with more.
	 */
	private static List<String> waitFor(Poll poll, int count) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		List<String> found = poll.get();
		while (found.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			found = poll.get();
		}
		assertTrue(found.size() >= count, "expected " + count + ", got " + found);
		return found;
	}

	private IEngineClient start(Path folder, String log) throws Exception {
		Path output = tmp.resolve(log);
		EngineStartTest.Started started = EngineStartTest.startOnFreePort(folder, output);
		runtime = started.process();
		// Beyond the API answering, the log must show the scheduler started.
		assertTrue(Files.readString(output).contains("Scheduler started"), Files.readString(output));
		return started.admin();
	}

	private void stopRuntime() throws InterruptedException {
		EngineStartTest.stopRuntime(runtime);
		// Cleared so a later stop does nothing until start assigns a new process.
		runtime = null;
	}
}
