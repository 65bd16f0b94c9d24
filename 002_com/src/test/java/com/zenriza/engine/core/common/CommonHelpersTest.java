/*
 * Checks engine helpers: the UUID32 id format and its decoding, XPathAPI node selection,
 * conversion of a purge map by CommonUtils, inflating deflated bytes, and wildcard matching of
 * session names in StringOperations.
 */
package com.zenriza.engine.core.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CommonHelpersTest {

	@Test
	void uuid32EncodesTimeStampAndHostAndDecodesBack() throws Exception {
		// A fixed IPv4 host and time stamp make the first part of the id predictable.
		InetAddress host = InetAddress.getByAddress(new byte[] { 10, 1, 2, (byte) 203 });
		long ts = 1_700_000_000_123L;
		String id = UUID32.randomUUID(host, true, ts, "salt").toString();
		assertTrue(id.matches("[0-9a-f]{32}"), id);
		assertEquals(String.format("%012x", ts) + "0a0102cb", id.substring(0, 20));
		UUID32 decoded = UUID32.decode(id);
		assertEquals(ts, decoded.getTimeStamp());
		assertEquals(id, decoded.toString());
		// A different flag and salt give a different id for the same host and time.
		assertNotEquals(id, UUID32.randomUUID(host, false, ts, null).toString());
		// A non-hex character or a wrong length gives null rather than an exception.
		assertNull(UUID32.decode("g0000000000000000000000000000000"));
		assertNull(UUID32.decode("123"));
	}

	@Test
	void xpathSelectsNodeLists() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<engine><logs><log name='a'/><log name='b'/></logs><include file='x.xml'/></engine>".getBytes(StandardCharsets.UTF_8)));
		NodeList logs = XPathAPI.selectNodeList(doc, "/*/logs/log");
		assertEquals(2, logs.getLength());
		assertEquals("b", ((Element) logs.item(1)).getAttribute("name"));
		// A path with no match gives an empty list, not null.
		assertEquals(0, XPathAPI.selectNodeList(doc, "/*/security").getLength());
	}

	@Test
	void purgeRulesAndCompressedLogs() throws Exception {
		// A session unit keeps the size as nbSessions and passes the status list through; without
		// a currentRuntime entry the flag is false.
		Map<String, Object> bySessions = CommonUtils.transformPurgeMap(Map.of("size", "5", "unit", "session", "purgeStatusList", List.of(1, -1)));
		assertEquals(5, bySessions.get("nbSessions"));
		assertEquals(List.of(1, -1), bySessions.get("statusList"));
		assertEquals(false, bySessions.get("currentRuntime"));
		// A day unit gives an untilDate that many days before now and no nbSessions; the
		// currentRuntime entry gives true.
		Map<String, Object> byDays = CommonUtils.transformPurgeMap(Map.of("size", "2", "unit", "day", "currentRuntime", "currentRuntime"));
		long age = System.currentTimeMillis() - ((Date) byDays.get("untilDate")).getTime();
		// A one-minute tolerance absorbs the time between the call and the check.
		assertTrue(Math.abs(age - 2 * 86_400_000L) < 60_000, "until date two days back");
		assertFalse(byDays.containsKey("nbSessions"));
		assertEquals(true, byDays.get("currentRuntime"));

		byte[] text = "a session log value, a session log value".getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		// 200 bytes is ample for this 40-byte text, so after finish one deflate call returns the
		// whole compressed stream.
		byte[] buffer = new byte[200];
		int n = deflater.deflate(buffer);
		assertArrayEquals(text, CommonUtils.unCompressByteArray(java.util.Arrays.copyOf(buffer, n)));
	}

	@Test
	void sessionNameFiltersWithWildChars() throws Exception {
		// * matches any run of characters and ? one character, while the dot stays literal, as the
		// NIGHTLYXRUN1 case shows.
		String regex = StringOperations.replaceWildCharsWithGroups("NIGHT*.RUN?");
		assertTrue(StringOperations.matchPattern(regex, "NIGHTLY.RUN1"));
		assertFalse(StringOperations.matchPattern(regex, "NIGHTLYXRUN1"));
		assertFalse(StringOperations.matchPattern(regex, "DAILY.RUN1"));
	}
}
