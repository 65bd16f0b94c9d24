/*
 * Runs small stylesheets from the /xsl test resources through the project's TransformerFactoryImpl
 * and compares their whole serialized output with exact strings. transform compiles the stylesheet
 * with a new factory on each call, sets the parameters and writes the result into a StringWriter.
 * The stylesheets cover the Java extension functions, stacked variables, the per-node XPath cache
 * and SQL elements. Other tests check the errors raised when a transformation or a compilation
 * fails.
 */
package com.drarara.xdi.designer.generation.xsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import com.drarara.xdi.designer.generation.xsl.gene.StackedVariableManager;

/**
 * Stylesheets run through the project's TransformerFactoryImpl.
 */
class ExtensionLayerTest {

	/**
	 * params are name/value pairs and must have an even count. For example, ("other", uri) sets
	 * the parameter other to uri.
	 */
	static String transform(String xsl, String input, String... params) throws TransformerException {
		Transformer tr = new TransformerFactoryImpl().newTemplates(source(xsl)).newTransformer();
		for (int i = 0; i < params.length; i += 2) {
			tr.setParameter(params[i], params[i + 1]);
		}
		StringWriter out = new StringWriter();
		tr.transform(source(input), new StreamResult(out));
		return out.toString();
	}

	static StreamSource source(String name) {
		// getResource returns null for an unknown name, so a missing resource fails here with a
		// NullPointerException. The URL string becomes the source's system id.
		URL url = ExtensionLayerTest.class.getResource("/xsl/" + name);
		return new StreamSource(url.toString());
	}

	@Test
	void javaFunctionsAndStackedVariables() throws Exception {
		String out = transform("functions.xsl", "md.xml");
		assertEquals("<out><xpath>T_ORDERS</xpath><tech>T_ORDERS</tech><evaluate>orders</evaluate>"
				+ "<evaluateParam>n1</evaluateParam><map>global named</map><variable>n1</variable>"
				+ "<stacked>n1</stacked><escape>say \\\"hi\\\"</escape><order>0 1 2</order>"
				+ "<outer>A.X = B.Y(+)</outer></out>", out);
		// After the transformation the stack named sv is empty again, so every push in
		// functions.xsl was matched by a pop.
		assertTrue(StackedVariableManager.INSTANCE.getVariable("sv").isEmpty());
	}

	@Test
	void popOfAnEmptyStackFails() {
		TransformerException ex = assertThrows(TransformerException.class, () -> transform("pop-empty.xsl", "md.xml"));
		// The exact message is asserted, so any rewording of it breaks this test.
		assertEquals("The variable stack once is empty: nothing to pop.", ex.getMessage());
	}

	@Test
	void xpathCacheKeepsResultsPerNodeIdUntilTheNextStylesheet() throws Exception {
		// The system id of md2.xml is passed to the stylesheet as parameter "other".
		String other = source("md2.xml").getSystemId();
		assertEquals("<out>T_ORDERS T_ORDERS</out>", transform("xpath-cache.xsl", "md.xml", "other", other));
		// The same stylesheet over md2.xml gives T_CLIENTS, not the T_ORDERS of the first run,
		// because each transform compiles the stylesheet again.
		assertEquals("<out>T_CLIENTS T_CLIENTS</out>", transform("xpath-cache.xsl", "md2.xml", "other", other));
	}

	@Test
	void sqlElements() throws Exception {
		String database = "jdbc:hsqldb:mem:g1sql";
		// An in-memory HSQLDB database with only an empty ORDERS table. The stylesheet receives
		// its JDBC URL as parameter "database".
		try (Connection c = DriverManager.getConnection(database, "SA", ""); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE ORDERS (CUSTOMER VARCHAR(20), ITEM VARCHAR(20))");
			String out = transform("sql.xsl", "orders.xml", "database", database);
			assertEquals("<out><query><row><col>pen</col></row><row><col>pencil</col></row></query><resultSet/>"
					+ "<grouped><customer name=\"alice\"><item name=\"pen\"/><item name=\"pencil\"/></customer>"
					+ "<customer name=\"bob\"><item name=\"book\"/></customer></grouped></out>", out);
			// Three rows, alice/pen, alice/pencil and bob/book, prove that the stylesheet inserted
			// the orders as well as querying them.
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ORDERS")) {
				rs.next();
				assertEquals(3, rs.getInt(1));
			}
		}
	}

	@Test
	void queryOfAResultSetManagerNeedsAName() {
		List<String> errors = new ArrayList<>();
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		// Errors and fatal errors reported during compilation are collected, and warnings are
		// ignored.
		factory.setErrorListener(new ErrorListener() {
			public void warning(TransformerException e) {
			}

			public void error(TransformerException e) {
				errors.add(e.getMessage());
			}

			public void fatalError(TransformerException e) {
				errors.add(e.getMessage());
			}
		});
		// Compilation itself fails, before any transformation, and the exception names the
		// stylesheet's system id.
		TransformerException ex = assertThrows(TransformerException.class, () -> factory.newTemplates(source("query-noname.xsl")));
		assertEquals("The stylesheet " + source("query-noname.xsl").getSystemId() + " cannot be compiled.", ex.getMessage());
		assertEquals(List.of("sql:query in sql:resultSetManager needs a name attribute"), errors);
	}
}
