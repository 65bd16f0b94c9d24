package com.zenriza.engine.userLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Versions of the session log database, and the creation of its schema and tables
 * (the -updatedb start of the runtime, or a log with autoUpdate="true").
 */
public class UpdateDatabase {
	private static final Logger LOGGER = LogManager.getLogger(UpdateDatabase.class);

	/** The log versions, in order. */
	public enum Version {
		V1700
	}

	/** The tables of the version V1700: sessions, deliveries, child sessions, variables, actions, action messages and links. */
	private static final String[] TABLES_V1700 = {
			"XDI_SESSION (SESS_ID VARCHAR(100) NOT NULL, SESS_ITER INT, SESS_NAME VARCHAR(1000), DELIVERY_NAME VARCHAR(1000), DLV_ID VARCHAR(255), CONFIGURATION VARCHAR(255), STATUS INT, MESSAGE VARCHAR(4000), BEGIN_DATE TIMESTAMP, END_DATE TIMESTAMP, ACTIVITY_DATE TIMESTAMP, ENGINE_HOST VARCHAR(255), ENGINE_PORT INT, GUEST_HOST VARCHAR(255), LAUNCH_MODE VARCHAR(100), EXECUTION_MODE VARCHAR(100), LAUNCH_USER VARCHAR(255), PARENT_SESS_ID VARCHAR(100), PARENT_SESS_ITER INT, LOG_VERSION VARCHAR(20), PRIMARY KEY (SESS_ID))",
			"XDI_DELIVERY (DLV_ID VARCHAR(255) NOT NULL, CONFIGURATION VARCHAR(255), DELIVERY_NAME VARCHAR(1000), PROCESS_NAME VARCHAR(1000), CONTENT CLOB)",
			"XDI_CHILD_SESSION (SESS_ID VARCHAR(100), SESS_ITER INT, CHILD_SESS_ID VARCHAR(100), ACTION_NAME VARCHAR(4000))",
			"XDI_VARIABLE (SESS_ID VARCHAR(100), SESS_ITER INT, NUM BIGINT, NAME VARCHAR(4000), VAR_TYPE VARCHAR(100), VAR_VALUE VARCHAR(32000))",
			"XDI_ACTION (SESS_ID VARCHAR(100), SESS_ITER INT, ACTION_ID VARCHAR(255), NUM INT, ACTION_NAME VARCHAR(4000), RUNTIME_NAME VARCHAR(4000), ITERATION INT, STATE INT, BEGIN_DATE TIMESTAMP, END_DATE TIMESTAMP, NB_EXECUTION INT, BEGIN_ACTION BOOLEAN, FATHER_ID VARCHAR(255), ERROR_MESSAGE VARCHAR(32000))",
			"XDI_ACTION_LOG (SESS_ID VARCHAR(100), SESS_ITER INT, NUM INT, ACTION_ID VARCHAR(255), ACTION_PATH VARCHAR(4000), PATH VARCHAR(4000), LOG_DATE TIMESTAMP, MESSAGE VARCHAR(32000))",
			"XDI_LINK (SESS_ID VARCHAR(100), SESS_ITER INT, LINK_ID VARCHAR(255), LINK_ITER INT, STATE INT, LINK_DATE TIMESTAMP, LINK_CONDITION VARCHAR(32000), EXECUTED_CONDITION VARCHAR(32000))" };

	private UpdateDatabase() {
	}

	/**
	 * Creates the schema (when one is named) and the tables of the log that are missing.
	 * @param schema the schema of the tables, or null / empty for the default one
	 * @return the version of the log
	 */
	public static Version update(Connection connection, String schema) throws SQLException {
		String prefix = "";
		if (schema != null && !schema.isEmpty()) {
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE SCHEMA " + schema);
			} catch (SQLException e) {
				LOGGER.debug("schema not created (it may exist): {}", e.getMessage());
			}
			prefix = schema + ".";
		}
		for (String table : TABLES_V1700) {
			String name = prefix + table.substring(0, table.indexOf(' '));
			try (Statement st = connection.createStatement()) {
				st.executeQuery("SELECT COUNT(*) FROM " + name).close();
				continue;
			} catch (SQLException e) {
				// missing: created below
			}
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE TABLE " + prefix + table);
			}
		}
		return Version.V1700;
	}
}
