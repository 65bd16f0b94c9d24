/*
 * Checks how :{COLUMN}: bind expressions take values from the current row of a one-row in-memory
 * HSQLDB query, and how the lpad and rpad helpers of ActionCodeTypeI pad without cutting.
 */
package com.zenriza.engine.action.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenriza.engine.core.common.objects2.Variable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.junit.jupiter.api.Test;

class BindExpressionReplacerTest {

	/**
	 * Empty bodies: the instance only gives access to the inherited bind helpers and the
	 * getDateAsTimestamp flag.
	 */
	private final ActionCodeTypeI action = new ActionCodeTypeI() {
		@Override
		public void executeSimpleCode() {
		}

		@Override
		public int executeDirectBindedFetch(int numRecord, ResultSet rs, ResultSetMetaData rsmd) {
			return 0;
		}
	};

	@Test
	void bindExpressionsTakeTheValuesOfTheCurrentRow() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:bindreplacer", "SA", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT 'A' AS CODE, CAST(NULL AS INTEGER) AS N, 42 AS NB,"
						+ " DATE '2024-01-02' AS D FROM (VALUES(0))")) {
			rs.next();
			// A column name wrapped in the given quote delimiters, :{"NB"}:, resolves like a bare
			// one, and SQL NULL is written as null.
			assertEquals("CODE == 'A' && 42 > 1 && null == null", BindExpressionReplacer.replaceBindedExpressions(rs,
					"CODE == ':{CODE}:' && :{\"NB\"}: > 1 && :{N}: == null", "\"", "\"", action));
			assertEquals(42, action.getIntegerBindedParameter(rs, new Variable("Main/Load/P", ":{NB}:")));
			assertNull(action.getIntegerBindedParameter(rs, new Variable("Main/Load/P", ":{N}:")));
			assertEquals("2024-01-02", action.getStringBindedParameter(rs, new Variable("Main/Load/P", ":{D}:")));
			// Setting the flag turns the same DATE column into timestamp text with time and
			// fraction.
			action.getDateAsTimestamp = true;
			assertEquals("2024-01-02 00:00:00.0", action.getStringBindedParameter(rs, new Variable("Main/Load/P", ":{D}:")));
		}
	}

	@Test
	void padsUpToTheSizeWithoutCutting() {
		assertEquals("01", ActionCodeTypeI.lpad("1", 2, "0"));
		// The two-character filler repeats and stops at the size, so "ab" to 5 gives ab-.-; a
		// value already longer than the size is left whole.
		assertEquals("ab-.-", ActionCodeTypeI.rpad("ab", 5, "-."));
		assertEquals("long", ActionCodeTypeI.lpad("long", 2, " "));
	}
}
