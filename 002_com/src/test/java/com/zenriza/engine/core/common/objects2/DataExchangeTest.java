/*
 * Checks the objects the engine exchanges: a cumulative Variable and its map form,
 * SessionDataExchange through its map form as read back from JSON, where numbers come as Long and
 * dates as milliseconds, and RemoteSessionInfo reading a date from milliseconds or formatted text.
 */
package com.zenriza.engine.core.common.objects2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.VariablePublicationMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DataExchangeTest {

	@Test
	void cumulativeVariableSumsAndSurvivesItsMapForm() {
		// This variable keeps a running total: setting 3 with true on an initial 2 gives 5, while
		// getValue shows the last value and getSource the first.
		Variable v = new Variable("Main/Load/CORE_BIND_ITERATIONS", "2", "Integer", false, true);
		v.setValue("3", true);
		v.setMode(VariablePublicationMode.STATIC);
		assertEquals(5L, v.getCumulativeValue());
		assertEquals("3", v.getValue());
		assertEquals("2", v.getSource());
		assertEquals("Main/Load", v.getActionName());
		assertEquals("CORE_BIND_ITERATIONS", v.getShortName());

		// The map form keeps the total and the publication mode, so the copy adds 1.5 to 5 and
		// reports 6.5 as a decimal.
		Variable copy = Variable.getVariable(v.toMap());
		assertEquals(v.toMap(), copy.toMap());
		assertEquals(VariablePublicationMode.STATIC, copy.getVariablePublicationMode());
		copy.setValue("1.5", true);
		assertEquals(6.5, copy.getCumulativeValue());

		// A name without a slash has no action part.
		Variable session = new Variable("CORE_ROOT", "Main");
		assertNull(session.getActionName());
		assertTrue(session.isCore());
	}

	@Test
	void sessionReadFromItsJsonForm() {
		SessionDataExchange sde = new SessionDataExchange();
		sde.setId("s1");
		sde.setBeginDate(new Date(1000L));
		sde.setEnginePort(42200);
		sde.setExecutionMode("AUTONOMOUS");
		// The session map holds each session's toMap form under its id.
		Map<String, Map<String, Object>> sessions = SessionDataExchange.getSessionMap(Map.of("s1", sde));
		assertEquals(sde.toMap(), sessions.get("s1"));

		// JSON numbers arrive as Long; the constructor turns them back into a Date and ints.
		Map<String, Object> json = new HashMap<>(sessions.get("s1"));
		json.put("beginDate", 1000L);
		json.put("enginePort", 42200L);
		json.put("status", 1L);
		SessionDataExchange read = new SessionDataExchange(json);
		assertEquals(new Date(1000L), read.getBeginDate());
		assertEquals(42200, read.getEnginePort());
		assertEquals(1, read.getStatus());
		assertTrue(read.isStartByCommand());
	}

	/** Dates come as milliseconds (JSON) or as the SimpleDateFormat text (GMT) of the IP: entries of getRemoteSessions. */
	@Test
	void dateReadFromMillisAndFromText() {
		Date access = new Date(1_796_942_880_000L); // a whole minute, the precision of the text form
		// The default pattern in GMT, giving the text form that parse reads.
		SimpleDateFormat df = new SimpleDateFormat();
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(access, RemoteSessionInfo.parse(new HashMap<>(Map.of("lastAccess", access.getTime()))).getLastAccess());
		assertEquals(access, RemoteSessionInfo.parse(new HashMap<>(Map.of("lastAccess", df.format(access)))).getLastAccess());
		// Text that is neither milliseconds nor a date in that form surfaces as
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> RemoteSessionInfo.parse(new HashMap<>(Map.of("lastAccess", "yesterday"))).getLastAccess());
	}
}
