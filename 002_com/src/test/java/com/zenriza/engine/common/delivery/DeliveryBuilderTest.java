/*
 * Covers how configurations are applied to a delivery document. DeliveryRepository.parseDelivery
 * resolves one named configuration when the runtime reads a delivery. DeliveryBuilder applies
 * override maps per configuration on export, either writing to a stream with build or returning a
 * piped stream whose failure is kept for getException. Keys of the form target/@name either
 * replace a named parameter of the target or set an attribute on it.
 */
package com.zenriza.engine.common.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.main.repository.internal.DeliveryRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DeliveryBuilderTest {

	/**
	 * DEV overrides only the connection URL; PROD also sets a timeout attribute on the process
	 * with id s1.
	 */
	private static final String DELIV = "<delivery configurationCode=\"DEV PROD\">"
			+ "<configuration name=\"DEV\"><value key=\"conn1/@JDBC.URL\">jdbc:hsqldb:mem:dev</value></configuration>"
			+ "<configuration name=\"PROD\"><value key=\"conn1/@JDBC.URL\">jdbc:hsqldb:mem:prod</value>"
			+ "<value key=\"s1/@timeout\">30</value></configuration>"
			+ "<connection name=\"conn1\" type=\"JDBC\"><parameter name=\"JDBC.URL\" value=\"jdbc:default\"/></connection>"
			+ "<process id=\"s1\" name=\"main\"/></delivery>";

	/**
	 * A fresh stream on each call, since each parse or build consumes it.
	 */
	private static InputStream deliv() {
		return new ByteArrayInputStream(DELIV.getBytes(StandardCharsets.UTF_8));
	}

	private static String xpath(Document doc, String expr) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	/** The runtime parses a delivery with one of the configurations it holds. */
	@Test
	void runtimeAppliesHeldConfiguration() throws Exception {
		// Applying PROD replaces the URL parameter value, adds timeout as an attribute, narrows
		// configurationCode to PROD and removes every configuration element.
		Document doc = DeliveryRepository.parseDelivery(deliv(), "d", "PROD");
		assertEquals("jdbc:hsqldb:mem:prod", xpath(doc, "/delivery/connection/parameter[@name='JDBC.URL']/@value"));
		assertEquals("30", xpath(doc, "/delivery/process/@timeout"));
		assertEquals("PROD", xpath(doc, "/delivery/@configurationCode"));
		assertEquals("0", xpath(doc, "count(//configuration)"));
	}

	@Test
	void unknownConfigurationIsRefused() throws Exception {
		// TEST is not in configurationCode, so both the parser and the builder refuse it.
		assertThrows(EngineExceptionI.class, () -> DeliveryRepository.parseDelivery(deliv(), "d", "TEST"));
		DeliveryBuilder db = new DeliveryBuilder("TEST");
		// The piped build fails on the reading side with an IOException, while the cause, naming
		// TEST, is kept on the builder.
		try (InputStream in = db.pipedBuild(deliv())) {
			assertThrows(IOException.class, in::readAllBytes);
		}
		assertTrue(db.getException().getMessage().contains("TEST"));
	}

	/** Substitution of the designer: the values of a configuration file override those of the delivery. */
	@Test
	void exportOverridesWithConfigurationFile() throws Exception {
		// File keys have the form target/name; the loop below rewrites them to target/@name, the
		// form the builder takes.
		Properties p = DeliveryBuilder.readDeliveryConf(new ByteArrayInputStream(
				"conn1/JDBC.URL=jdbc:hsqldb:mem:file\nother/x=1\n".getBytes(StandardCharsets.UTF_8)), "UTF-8");
		Map<String, String> values = new HashMap<>();
		p.forEach((k, v) -> values.put(((String) k).replace("/", "/@"), (String) v));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The file's URL overrides PROD's own URL while PROD's timeout still applies, and the user
		// "me" is written as exportUser.
		new DeliveryBuilder("pk1", "me", null, null, Map.of("PROD", values), List.of("PROD")).build(deliv(), out);
		Document doc = DeliveryRepository.parseDelivery(new ByteArrayInputStream(out.toByteArray()), "d", null);
		assertEquals("jdbc:hsqldb:mem:file", xpath(doc, "/delivery/connection/parameter[@name='JDBC.URL']/@value"));
		assertEquals("30", xpath(doc, "/delivery/process/@timeout"));
		assertEquals("me", xpath(doc, "/delivery/@exportUser"));
	}

	/** A key names a parameter by its name (connections) or its vName (steps); else it sets an attribute. */
	@Test
	void keySetsParametersOfBothForms() throws Exception {
		// Gives id s1 to a step with a vName parameter, so the same key form now targets a step
		// parameter.
		String deliv = DELIV.replace("<process id=\"s1\" name=\"main\"/>", "<process id=\"p1\" name=\"main\"><step id=\"s1\">"
				+ "<parameter vName=\"OFFSET\" type=\"String\" value=\"10\"/></step></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DeliveryBuilder("pk1", "me", null, null, Map.of("PROD", Map.of("s1/@OFFSET", "100")), List.of("PROD"))
				.build(new ByteArrayInputStream(deliv.getBytes(StandardCharsets.UTF_8)), out);
		Document doc = DeliveryRepository.parseDelivery(new ByteArrayInputStream(out.toByteArray()), "d", null);
		// The key replaced the vName parameter value and added no OFFSET attribute, while PROD
		// values it did not override, the URL and timeout, still apply.
		assertEquals("100", xpath(doc, "//step/parameter[@vName='OFFSET']/@value"));
		assertEquals("", xpath(doc, "//step/@OFFSET"));
		assertEquals("jdbc:hsqldb:mem:prod", xpath(doc, "/delivery/connection/parameter[@name='JDBC.URL']/@value"));
		assertEquals("30", xpath(doc, "//step/@timeout"));
	}
}
