package com.drarara.xdi.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.license.server.model.Designer;
import com.drarara.xdi.license.server.model.Group;
import com.drarara.xdi.license.server.model.MessageCode;
import com.drarara.xdi.license.server.model.Permission;
import com.drarara.xdi.license.server.model.SessionStatus;
import com.drarara.xdi.license.server.model.Token;
import com.drarara.xdi.license.server.resource.v2.ModeResourceV2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The token rules of VirtualServer and the group checks of the token request, behind the licence check. */
class TokenRulesTest {

	static final String MAC_A = "00-11-22-33-44-55", MAC_B = "66-77-88-99-AA-BB";

	@BeforeAll
	static void log() {
		// Set directly for the tests that never run readArgs.
		Log.setBaseDir(".");
		Log.setLogDir(new File("target/test-log").getAbsolutePath());
	}

	/**
	 * The current time shifted by whole days, e.g. day(-1) is this time yesterday.
	 */
	static XMLGregorianCalendar day(int offset) throws Exception {
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.DAY_OF_MONTH, offset);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
	}

	static Designer designer(String id, String mode, String mac) {
		Designer d = new Designer();
		d.setId(id);
		d.setMode(mode);
		d.setMacAddress(mac);
		return d;
	}

	static Group group(String code, Designer... designers) {
		Group g = new Group();
		g.setCode(code);
		g.getDesigner().addAll(List.of(designers));
		return g;
	}

	static VirtualServer server(Designer... designers) {
		VirtualServer vs = new VirtualServer();
		vs.setGroup(group("g", designers));
		return vs;
	}

	/**
	 * Every call shares group "g", host name, address, user alice and the version strings; only
	 * uuid, hostId and MACs vary.
	 */
	static Token acquire(VirtualServer vs, String uuid, String hostId, String... macs) {
		return vs.acquireOrRefreshToken(uuid, hostId, Set.of(macs), "g", "host", "127.0.0.1", "alice", "7.0", "17");
	}

	static List<MessageCode> codes(VirtualServer vs, String uuid) {
		return vs.getSession(uuid).getMessage().stream().map(m -> m.getCode()).toList();
	}

	/**
	 * Order matters. u1 offers only MAC_B, so only C1 fits; u2 also offers MAC_A and gets S1; u3
	 * finds both seats taken. The refresh delays checked are 30000 for the concurrent seat and
	 * 60000 for the static one.
	 */
	@Test
	void seatsGoToTheirMacAddressThenToConcurrentHostsUntilNoneIsLeft() {
		VirtualServer vs = server(designer("S1", "STATIC", MAC_A), designer("C1", "CONCURRENT", null));
		Token concurrent = acquire(vs, "u1", "h1", MAC_B);
		assertEquals("C1", concurrent.getDesignerId());
		assertEquals("CONCURRENT", concurrent.getMode());
		assertEquals(30000, concurrent.getRefreshDelay());
		Token bound = acquire(vs, "u2", "h2", MAC_B, MAC_A);
		assertEquals("S1", bound.getDesignerId());
		assertEquals(MAC_A, bound.getMacAddress());
		assertEquals(60000, bound.getRefreshDelay());
		assertNull(acquire(vs, "u3", "h3", MAC_B));
		assertEquals(List.of(MessageCode.NO_TOKEN_AVAILABLE), codes(vs, "u3"));
		assertEquals(SessionStatus.REFUSED, vs.getSession("u3").getStatus());
		assertEquals(List.of(MessageCode.TOKEN_AVAILABLE), codes(vs, "u1"));
	}

	/**
	 * When the holder asks again, it gets the same token with tokenDate unchanged. A validity
	 * duration of 1 and a 5 ms pause let the token lapse, so u3 on the same MAC takes the seat.
	 */
	@Test
	void staticSeatStaysWithItsHolderUntilItsTokenExpires() throws Exception {
		Designer d = designer("S1", "STATIC", MAC_A);
		VirtualServer vs = server(d);
		Token held = acquire(vs, "u1", "h1", MAC_A);
		XMLGregorianCalendar since = held.getTokenDate();
		assertNull(acquire(vs, "u2", "h2", MAC_B));
		assertEquals(SessionStatus.ACTIVE, vs.getSessions().getSession().get(0).getStatus());
		assertSame(held, acquire(vs, "u1", "h1", MAC_A));
		assertEquals(since, held.getTokenDate());
		d.setValidityDuration(1);
		Thread.sleep(5);
		Token replaced = acquire(vs, "u3", "h3", MAC_A);
		assertEquals("S1", replaced.getDesignerId());
		assertEquals("h3", replaced.getHostId());
	}

	/**
	 * Calling setGroup with the changed designer acts as a licence reload. On its next refresh,
	 * the held token takes the new delay and keeps the only seat.
	 */
	@Test
	void heldTokenIsRefreshedWithTheValuesOfTheReloadedLicence() throws Exception {
		Designer d = designer("C1", "CONCURRENT", null);
		VirtualServer vs = server(d);
		Token token = acquire(vs, "u1", "h1");
		XMLGregorianCalendar first = token.getLastRefreshDate();
		// The pause makes the refresh date strictly later than first.
		Thread.sleep(5);
		d.setRefreshDelay(1234);
		vs.setGroup(group("g", d));
		Thread.sleep(5);
		assertSame(token, acquire(vs, "u1", "h1"));
		assertTrue(token.getLastRefreshDate().compare(first) > 0);
		assertEquals(1234, token.getRefreshDelay());
		assertNull(acquire(vs, "u2", "h2"), "the refreshed token still holds the only seat");
	}

	/**
	 * A designer past its end date gives no token. Once a held token's seat ends, the holder's
	 * session records EXPIRED, then NO_TOKEN_AVAILABLE.
	 */
	@Test
	void expiredDesignerGivesNoTokenAndHeldTokenEndsAsExpired() throws Exception {
		Designer expired = designer("C0", "CONCURRENT", null);
		expired.setEndDate(day(-1));
		assertNull(acquire(server(expired), "u0", "h0"));

		Designer d = designer("C1", "CONCURRENT", null);
		d.setStartDate(day(-1));
		VirtualServer vs = server(d);
		assertEquals("C1", acquire(vs, "u1", "h1").getDesignerId());
		d.setEndDate(day(-1));
		assertNull(acquire(vs, "u1", "h1"));
		assertEquals(List.of(MessageCode.EXPIRED, MessageCode.NO_TOKEN_AVAILABLE), codes(vs, "u1"));
	}

	/**
	 * A permission counts while today lies between its dates, and a null date means no bound. An
	 * end date of today still counts; a start date of tomorrow does not. The group's order is
	 * kept.
	 */
	@Test
	void permissionsAreFilteredByDay() throws Exception {
		VirtualServer vs = server(designer("C1", "CONCURRENT", null));
		Group g = group("g");
		Object[][] perms = { { "always", null, null }, { "ended", null, day(-1) }, { "future", day(1), null },
				{ "endsToday", null, day(0) }, { "current", day(-1), day(1) } };
		for (Object[] p : perms) {
			Permission permission = new Permission();
			permission.setValue((String) p[0]);
			permission.setStartDate((XMLGregorianCalendar) p[1]);
			permission.setEndDate((XMLGregorianCalendar) p[2]);
			g.getPermission().add(permission);
		}
		vs.setGroup(g);
		assertEquals(List.of("always", "endsToday", "current"), vs.getPermission());
	}

	/**
	 * A locked group reports each credential that is missing or wrong, and an open group reports
	 * each one that is given anyway. The codes come in key, login, password order. Both groups go
	 * into the singleton, where the request looks them up.
	 */
	@Test
	void groupKeyLoginAndPasswordErrors() {
		Group locked = group("locked", designer("C1", "CONCURRENT", null));
		locked.setKey("K");
		locked.setLogin("L");
		locked.setPassword("P");
		VirtualServer vs = new VirtualServer();
		vs.setGroup(locked);
		LicenceServer.INSTANCE.groups.put("locked", vs);
		VirtualServer open = server(designer("C2", "CONCURRENT", null));
		LicenceServer.INSTANCE.groups.put("open", open);
		assertEquals(List.of("KEY_REQUIRED", "LOGIN_REQUIRED", "PASSWORD_REQUIRED"), ask("locked", null, null, null));
		assertEquals(List.of("KEY_ERROR", "PASSWORD_ERROR"), ask("locked", "x", "L", "x"));
		assertEquals(List.of("LOGIN_ERROR"), ask("locked", "K", "x", "P"));
		assertEquals(List.of("KEY_NOT_PERMITTED", "LOGIN_NOT_PERMITTED", "PASSWORD_NOT_PERMITTED"), ask("open", "K", "L", "P"));
		assertTrue(vs.check("K", "L", "P"));
	}

	/**
	 * The uuid is built from the credentials, so each call opens a new session.
	 */
	static List<String> ask(String group, String key, String login, String password) {
		String xml = new ModeResourceV2().getMode(group, MAC_A, "u-" + key + login + password, "alice", null, null, null,
				null, key, login, password, null, null);
		assertTrue(xml.contains("<messages"), xml);
		Matcher m = Pattern.compile("code=\"(\\w+)\"").matcher(xml);
		return m.results().map(r -> r.group(1)).toList();
	}

	@Test
	void unsignedOrForgedLicenceIsRefused(@TempDir Path dir) throws Exception {
		String licence = "<server xmlns=\"http://www.drarara.com/xdi/licence/server/parameters\" port=\"8090\">"
				+ "<group code=\"x\"><designer id=\"D\" mode=\"CONCURRENT\"/></group>%s</server>";
		// The second pass adds a signature element that the check must still reject. Both times
		// startServer fails with the LicenceServer.0 message, and group x is never registered.
		for (String signature : new String[] { "", "<signature>c2lnbmF0dXJl</signature>" }) {
			Files.writeString(dir.resolve("license.xml"), String.format(licence, signature));
			LicenceServer.INSTANCE.readArgs(new String[] { "-bd", dir.toString(), "-ld", "log" });
			Exception e = assertThrows(Exception.class, LicenceServer.INSTANCE::startServer);
			assertEquals(com.drarara.xdi.license.server.Messages.getString("LicenceServer.0"), e.getMessage());
			assertNull(LicenceServer.INSTANCE.getVirtualServer("x"));
		}
	}
}
