/*
 * Integration tests of ConnectionManagerI on an in-memory HSQLDB database. One test checks that a
 * named transaction connection is reused, that a pooled name gets a different connection, and that
 * closing all connections commits or rolls back their work. The other test checks that
 * getRuntimeDataSource blocks other threads until unlockAll is called.
 */
package com.zenriza.engine.core.main.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.runtime.connection.jdbc.DataSourceConfiguration;
import com.zenriza.engine.core.main.connections.impl.DefaultRuntimeDataSource;
import com.zenriza.engine.main.connections.JdbcRuntimeConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The class-wide limit of 20 seconds stops a test whose waiting thread is never released from
 * hanging the run.
 */
@Timeout(20)
class ConnectionManagerITest {

	/**
	 * Counts the rows of table T as this connection sees them; the single COUNT(*) row must be
	 * reached with rs.next() before getInt(1).
	 */
	private static int count(Connection c) throws Exception {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Each transaction of a session connection has its own JDBC connection; closing them commits or rolls back. */
	@Test
	void transactionsByNameCommitOrRollBack() throws Exception {
		DataSourceConfiguration config = new DataSourceConfiguration();
		config.jdbcParameters().driver("org.hsqldb.jdbc.JDBCDriver").url("jdbc:hsqldb:mem:connmgr").username("SA").password("").autocommit(false);
		ConnectionManagerI manager = new ConnectionManagerI(null, "DB", "JDBC");
		manager.setRuntimeDataSource(new DefaultRuntimeDataSource<>(name -> new JdbcRuntimeConnection(config)));
		// The second test shows that getRuntimeDataSource waits until unlockAll, so without this
		// call the getter below would block this same thread.
		manager.unlockAll();
		RuntimeDatasource<Connection> ds = manager.getRuntimeDataSource();
		Connection t1 = ds.getConnection("DB.T1").getUnderlyingConnection();
		assertSame(t1, ds.getConnection("DB.T1").getUnderlyingConnection());
		// The table is created and committed on a connection apart from T1, so it outlives the
		// rollback of T1 below.
		Connection other = ds.getConnection("DB.POOLED.a1").getUnderlyingConnection();
		assertNotSame(t1, other);
		other.createStatement().execute("CREATE TABLE T (ID INT)");
		other.commit();

		t1.createStatement().execute("INSERT INTO T VALUES (1)");
		// Closing with false rolls back T1's uncommitted insert, so the fresh T1 connection
		// fetched next counts 0 rows.
		manager.closeAllConnections(false);
		Connection c = ds.getConnection("DB.T1").getUnderlyingConnection();
		assertEquals(0, count(c));
		c.createStatement().execute("INSERT INTO T VALUES (1)");
		// Closing with true commits this insert, so the plain "DB" connection then counts exactly
		// 1 row.
		manager.closeAllConnections(true);
		assertEquals(1, count(ds.getConnection("DB").getUnderlyingConnection()));
		manager.closeAllConnections(false);
	}

	/** The other actions wait for a new data source until its creator has opened the first connection. */
	@Test
	void newDataSourceWaitsForUnlock() throws Exception {
		ConnectionManagerI manager = new ConnectionManagerI(null, "S", "Scripting");
		RuntimeDatasource<Object> ds = new DefaultRuntimeDataSource<>(name -> null);
		manager.setRuntimeDataSource(ds);
		assertTrue(manager.hasRuntimeDataSource());
		CompletableFuture<Object> other = CompletableFuture.supplyAsync(() -> {
			try {
				return manager.getRuntimeDataSource();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			other.get(300, TimeUnit.MILLISECONDS);
			throw new AssertionError("did not wait");
		} catch (TimeoutException expected) {
		}
		manager.unlockAll();
		assertSame(ds, other.get(5, TimeUnit.SECONDS));
	}
}
