/*
 * Prepares HSQLDB databases used by the engine. The constructor loads the default user-log
 * parameters from the repository and fails when none exist; prepareSystemDatabase then, for an
 * RdbmsUserLog or RdbmsLogger configuration on the HSQLDB driver, connects and creates the
 * configured schema. The static prepareSystemSchedulerDatabase separately creates a SCHEDULER
 * schema and runs each statement of a table script against the given URL.
 */
package com.zenriza.engine;

import com.zenriza.engine.common.sql.SqlUtils;
import com.zenriza.engine.main.connections.tools.JdbcFunctions;
import com.zenriza.engine.userLog.RdbmsUserLog;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.sessionlog.RdbmsLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalDatabase {
	private static final Logger logger = LogManager.getLogger(InternalDatabase.class);
	/**
	 * Default user-log settings, read once by the constructor and non-null after construction.
	 */
	private Map<String, String> lstSystemLogProperties = null;

	/**
	 * Failures of schema creation, script reading or single statements are logged and absorbed;
	 * only failures to connect, create or close the statement or connection are rethrown as
	 * EngineExceptionI. The script path is relative, so it resolves against the working directory.
	 */
	public static void prepareSystemSchedulerDatabase(String url, String user, String password) throws EngineExceptionI {
		Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "preparing internal Scheduler Database !", 0, 0, "INFO");
		try (Connection jdbcConnection = JdbcFunctions.rapidConnect("org.hsqldb.jdbcDriver", url, user, password, null, "HSQL")) {
			try (Statement dmlStatement = jdbcConnection.createStatement()) {
				String txtCode = "CREATE SCHEMA SCHEDULER";
				Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", txtCode, 0, 0, "INFO");
				String line = "", sqlQuery = "";
				List<String> lstQueries = null;

				try (FileReader fr = new FileReader(new File("scripts/scheduler/tables_hsql.sql"))) {
					try (BufferedReader br = new BufferedReader(fr)) {
						// The schema is created only after the script file opens, so a missing
						// script also skips schema creation.
						dmlStatement.execute(txtCode);
						while ((line = br.readLine()) != null) {
							// readLine strips line ends, so each line gets '\n' back; the '--|\n'
							// pattern passed to the split relies on that character.
							sqlQuery += line + "\n";
						}
						lstQueries = SqlUtils.splitSqlScript(sqlQuery, ";", new String[] { "--|\n", "/\\*|\\*/", "'" });
						for (String query : lstQueries) {
							// Each statement runs on its own, so one failing statement is logged
							// and the rest still execute.
							try {
								Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "Execute Query:\n" + query, 0, 0, "INFO");
								dmlStatement.execute(query);
							} catch (Exception e1) {
								Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "Exception " + e1.getMessage(), 0, 0, "INFO");
							}
						}

					}
				} catch (Exception e) {
					logger.debug(Messages.getString("InternalDatabase.2"), e);
					Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "Exception " + e.getMessage(), 0, 0, "INFO");
				}
			}
		} catch (Exception e) {
			logger.debug(Messages.getString("InternalDatabase.2"), e);
			Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "Exception " + e.getMessage(), 0, 0, "INFO");
			throw new EngineExceptionI(e);
		}
		Global.dLog.write("EngineServerI=>prepareSystemSchedulerDatabase()", "Internal Scheduler Database prepared!", 0, 0, "INFO");
	}

	/**
	 * Throws when the repository has no parameters for the default user-log name, so
	 * prepareSystemDatabase can rely on a non-null map.
	 */
	public InternalDatabase() throws EngineExceptionI {
		lstSystemLogProperties = Global.getLstLogParametersInRepository(Global.USERLOG_DEFAULT_NAME);
		if (lstSystemLogProperties == null)
			throw new EngineExceptionI("Impossible to find configuration for: " + Global.USERLOG_DEFAULT_NAME);
	}

	public void prepareSystemDatabase() throws EngineExceptionI {
		// For any other userLogClass the method does nothing, not even log.
		if (lstSystemLogProperties.get("userLogClass").equals(RdbmsUserLog.class.getName()) || lstSystemLogProperties.get("userLogClass").equals(RdbmsLogger.class.getName())) {
			Global.dLog.write("EngineServerI=>prepareSystemDatabase()", "preparing internal Database !", 0, 0, "INFO");

			String userDriver = lstSystemLogProperties.get("userLogRdbmsDriver");

			// Only the HSQLDB driver leads to a connection; other drivers go straight to the
			// 'prepared' log.
			if (userDriver.equals("org.hsqldb.jdbcDriver") == true) {
				try (Connection jdbcConnection = JdbcFunctions.rapidConnect(lstSystemLogProperties.get("userLogRdbmsDriver"), lstSystemLogProperties.get("userLogRdbmsUrl"),
						lstSystemLogProperties.get("userLogRdbmsUser"), lstSystemLogProperties.get("userLogRdbmsPassword"), lstSystemLogProperties.get("userLogRdbmsEncryptedPassword"),
						lstSystemLogProperties.get("userLogRdbmsModule"))) {
					try (Statement dmlStatement = jdbcConnection.createStatement()) {
						// --- CREATION DU SCHEMA SI NECESSAIRE (ou souhaite)
						String sqlSchemaName = lstSystemLogProperties.get("userLogRdbmsSchemaName");
						// Schema creation is optional: without userLogRdbmsSchemaName nothing is
						// created, and a failing CREATE SCHEMA is only logged at debug level.
						if (sqlSchemaName != null) {
							String txtCode = "CREATE SCHEMA " + sqlSchemaName;
							try {
								dmlStatement.execute(txtCode);
							} catch (Exception e) {
								logger.debug("cannot create schema", e);
							}
							sqlSchemaName += ".";
						} else
							sqlSchemaName = "";
					}

				} catch (Exception e) {
					// Connection and statement failures are wrapped as EngineExceptionI, which
					// reach main's catch during startup.
					throw new EngineExceptionI(e);
				}
			}
			Global.dLog.write("EngineServerI=>prepareSystemDatabase()", "Internal Database prepared!", 0, 0, "INFO");
		}

	}
}
