/*
 * Checks that SqlUtils.splitSqlScript cuts a script at a separator but not inside quoted strings
 * or comments, trims each part and drops empty ones, and keeps an unclosed string as the last
 * part.
 */
package com.zenriza.engine.common.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SqlUtilsTest {

	/** The blocks InternalDatabase gives for the scheduler tables script. */
	private static final String[] BLOCKS = { "--|\n", "/\\*|\\*/", "'" };

	@Test
	void separatorsInsideQuotesAndCommentsDoNotSplit() {
		String script = "-- tables; of the scheduler\nCREATE TABLE A (X VARCHAR(10) DEFAULT 'a;b');\n"
				+ "/* drop; then insert */ INSERT INTO A VALUES ('it''s;');\n\nDROP TABLE A\n";
		assertEquals(List.of("-- tables; of the scheduler\nCREATE TABLE A (X VARCHAR(10) DEFAULT 'a;b')",
				"/* drop; then insert */ INSERT INTO A VALUES ('it''s;')", "DROP TABLE A"),
				SqlUtils.splitSqlScript(script, ";", BLOCKS));
	}

	@Test
	void customSeparatorAndUnclosedBlock() {
		// With / as separator, the / in quotes and the semicolons stay inside the block.
		assertEquals(List.of("BEGIN X := '/'; Y := 1; END;", "SELECT 1"),
				SqlUtils.splitSqlScript("BEGIN X := '/'; Y := 1; END;\n/\nSELECT 1\n/\n", "/", BLOCKS));
		// The unclosed quote runs to the end of the script and its text is kept.
		assertEquals(List.of("SELECT 1", "SELECT 'a;b"), SqlUtils.splitSqlScript("SELECT 1;SELECT 'a;b", ";", BLOCKS));
	}
}
