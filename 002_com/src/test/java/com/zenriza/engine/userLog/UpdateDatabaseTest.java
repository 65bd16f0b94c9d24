/*
 * Runs UpdateDatabase.update twice on an in-memory HSQLDB database and checks that both runs
 * report V1700. It also checks that schema XDI then holds seven XDI_ tables and that a row
 * inserted between the runs survives.
 */
package com.zenriza.engine.userLog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class UpdateDatabaseTest {

	/** A second update (a second -updatedb, or autoUpdate at each connection) finds the schema and tables and keeps their rows. */
	@Test
	void createsTheSchemaAndTablesOnceAndKeepsTheirRows() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:updatedb", "SA", "")) {
			assertEquals(UpdateDatabase.Version.V1700, UpdateDatabase.update(c, "XDI"));
			// The row inserted between the two updates is counted at the end; a count of 1 shows
			// the second run neither recreated nor emptied XDI_SESSION.
			c.createStatement().execute("INSERT INTO XDI.XDI_SESSION (SESS_ID, SESS_ITER) VALUES ('s', 0)");
			assertEquals(UpdateDatabase.Version.V1700, UpdateDatabase.update(c, "XDI"));
			// In getTables patterns, _ matches any single character, so "XDI_%" counts every table
			// whose name starts with XDI followed by at least one more character.
			try (ResultSet rs = c.getMetaData().getTables(null, "XDI", "XDI_%", null)) {
				int n = 0;
				while (rs.next())
					n++;
				assertEquals(7, n);
			}
			try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM XDI.XDI_SESSION")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		}
	}
}
