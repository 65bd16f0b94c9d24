/*
 * Tests JdbcPreparedStatementToResultSet, whose parameter rows are read back as ResultSets by
 * named consumers through getNotFetchedResultSetBindI. The tests cover two consumers reading while
 * rows are batched, rows held until start, and a column given a type code outside java.sql.Types.
 */
package com.zenriza.runtime.api.impl.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class JdbcPreparedStatementToResultSetTest {

	/**
	 * Opens the consumer's ResultSet and checks that column 2 is labelled C2 with the INTEGER type
	 * set by setInt. It then reads each row as "text=number" until next() is false and closes that
	 * consumer's result set.
	 */
	private static List<String> read(NotFetchedResultSetBindI bind, String id) throws Exception {
		ResultSet rs = bind.initResultSet(id);
		assertEquals("C2", rs.getMetaData().getColumnLabel(2));
		assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
		List<String> rows = new ArrayList<>();
		while (rs.next())
			rows.add(rs.getString(1) + "=" + rs.getInt("C2"));
		bind.closeResultSet(id);
		return rows;
	}

	/** Rows added by a script reach every bound consumer, in order, while they are added. */
	@Test
	void rowsReachEachConsumer() throws Exception {
		// Two threads let consumers A and B read at the same time as this thread adds rows.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try (JdbcPreparedStatementToResultSet stmt = new JdbcPreparedStatementToResultSet()) {
			stmt.setConsumers(false, new String[] { "A", "B" });
			Future<List<String>> a = pool.submit(() -> read(stmt.getNotFetchedResultSetBindI(), "A"));
			Future<List<String>> b = pool.submit(() -> read(stmt.getNotFetchedResultSetBindI(), "B"));
			// 1500 rows of key "k"+i and number i, so the last row reads back as "k1499=1499".
			for (int i = 0; i < 1500; i++) {
				stmt.setString(1, "k" + i);
				stmt.setInt(2, i);
				stmt.addBatch();
			}
			// end() marks that no more rows come, which lets next() return false and both futures
			// finish.
			stmt.end();
			List<String> rows = a.get(10, TimeUnit.SECONDS);
			assertEquals(1500, rows.size());
			assertEquals("k1499=1499", rows.get(1499));
			// B receives exactly the same rows, in the same order, as A.
			assertEquals(rows, b.get(10, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}

	/** Rows of an exposed statement added before its consumers are bound wait for start. */
	@Test
	void rowsHeldUntilStart() throws Exception {
		JdbcPreparedStatementToResultSet stmt = new JdbcPreparedStatementToResultSet();
		// This row is added before any consumer is bound; its second column is SQL NULL.
		stmt.setString(1, "first");
		stmt.setNull(2, Types.INTEGER);
		stmt.executeUpdate();
		stmt.setConsumers(true, new String[] { "A" });
		stmt.setString(1, "second");
		stmt.setInt(2, 2);
		stmt.executeUpdate();
		// The result set is opened before start, and the row added before binding still reaches it
		// first.
		ResultSet rs = stmt.getNotFetchedResultSetBindI().initResultSet("A");
		stmt.start();
		// Rows remain readable after close because they were already handed over.
		stmt.close();
		assertTrue(rs.next());
		assertEquals("first", rs.getString("c1"));
		// getInt returns 0 for SQL NULL, and only wasNull tells the two apart.
		assertEquals(0, rs.getInt(2));
		assertTrue(rs.wasNull());
		assertTrue(rs.next());
		// The integer column can also be read as the String "2".
		assertEquals("2", rs.getString(2));
		assertFalse(rs.next());
	}

	/** A column of a driver's own type (not in java.sql.Types) is read as OTHER. */
	@Test
	void vendorColumnType() throws Exception {
		try (JdbcPreparedStatementToResultSet stmt = new JdbcPreparedStatementToResultSet()) {
			stmt.setConsumers(true, new String[] { "A" });
			stmt.setString(1, "k");
			// The string value comes back unchanged from getString even though its type code is
			// not in java.sql.Types.
			stmt.setObject(2, "2024-01-01 10:00:00 +01:00", -101);
			stmt.executeUpdate();
			stmt.end();
			ResultSet rs = stmt.getNotFetchedResultSetBindI().initResultSet("A");
			assertEquals(Types.OTHER, rs.getMetaData().getColumnType(2));
			assertTrue(rs.next());
			assertEquals("2024-01-01 10:00:00 +01:00", rs.getString(2));
			assertFalse(rs.next());
		}
	}
}
