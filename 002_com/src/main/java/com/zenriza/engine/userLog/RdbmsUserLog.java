/*
 * Writes a session's log records into relational tables and reads them back for monitoring and
 * purging. writeRecord sends each record type to its own insert or update, and every statement
 * goes through update or query, which share one lazily opened connection and put the configured
 * schema before each XDI_ table name. Sessions, actions and links keep one row per key, updated in
 * place; variables, child sessions and action messages are appended; a delivery is stored once per
 * id and configuration. initLog sets the schema prefix, so it must run before the first statement.
 * Reads turn rows into exchange objects keyed by id, with sessions ordered newest first.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.ActionDataExchange;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.connections.tools.JdbcFunctions;
import com.zenriza.engine.main.action.statics.SessionStatic;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.main.repository.internal.MemoryDelivery;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.zenriza.engine.userLog.SessionRecorder.ActionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionLogRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.ChildSessionRecord;
import com.zenriza.engine.userLog.SessionRecorder.DeliveryRecord;
import com.zenriza.engine.userLog.SessionRecorder.LinkRecord;
import com.zenriza.engine.userLog.SessionRecorder.Record;
import com.zenriza.engine.userLog.SessionRecorder.SessionActivityRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.SessionStartRecord;
import com.zenriza.engine.userLog.SessionRecorder.VariableRecord;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The session log in a relational database (the log parameters userLogRdbms*):
 * the sessions (one row each, its iteration updated at a restart), the delivery
 * documents they run (XDI_DELIVERY, by delivery id and configuration), their child
 * sessions, variables, actions (the last state of each), action messages and links,
 * in the tables that {@link UpdateDatabase} creates.
 */
public class RdbmsUserLog extends UserLogI {
	/**
	 * One minute in milliseconds, returned by getSessionActivityDelta; getLstInactiveSessions
	 * doubles it, so a running session whose ACTIVITY_DATE is more than 120000 ms old counts as
	 * inactive.
	 */
	private static final long ACTIVITY_DELTA = 60000;
	/**
	 * The order here must match the VALUES list of createSession: of these 20 columns, STATUS,
	 * MESSAGE and END_DATE are written as literals, which leaves 17 placeholders. sessions() also
	 * selects these columns, and session(row) reads them by their upper-case names.
	 */
	private static final String SESSION_COLUMNS = "SESS_ID, SESS_ITER, SESS_NAME, DELIVERY_NAME, CONFIGURATION, STATUS, MESSAGE, BEGIN_DATE, END_DATE, ACTIVITY_DATE, ENGINE_HOST, ENGINE_PORT, GUEST_HOST, LAUNCH_MODE, EXECUTION_MODE, LAUNCH_USER, PARENT_SESS_ID, PARENT_SESS_ITER, DLV_ID, LOG_VERSION";
	/**
	 * Shared by every statement and guarded by the instance lock; closeConnection sets it to null
	 * and connect opens it again on the next statement.
	 */
	private Connection connection;
	/**
	 * Either empty or "schema." with the trailing dot. update and query replace every occurrence
	 * of XDI_ in their SQL, so schema LOG turns XDI_SESSION into LOG.XDI_SESSION; column names and
	 * literals must therefore not contain XDI_.
	 */
	private String prefix = "";

	@Override
	public String getVersion() {
		// This value is written to LOG_VERSION in each new session row.
		return UpdateDatabase.Version.V1700.toString();
	}

	@Override
	public int initLog(Map<String, String> logParams, String repositoryName, String version) throws EngineExceptionI {
		setProperties(logParams);
		String schema = logParams.get("userLogRdbmsSchemaName");
		// A null or empty schema name leaves the tables unqualified.
		prefix = schema == null || schema.isEmpty() ? "" : schema + ".";
		return 0;
	}

	@Override
	public synchronized boolean connect() throws EngineExceptionI {
		try {
			// Opens a connection only when there is none or it has been closed, and otherwise
			// reuses it; each call to update and query goes through this check.
			if (connection == null || connection.isClosed()) {
				connection = JdbcFunctions.rapidConnect(getProperty("userLogRdbmsDriver"), getProperty("userLogRdbmsUrl"),
						properties.get("userLogRdbmsUser"), properties.get("userLogRdbmsPassword"),
						properties.get("userLogRdbmsEncryptedPassword"), properties.get("userLogRdbmsModule"));
				// Auto-commit makes each statement permanent as soon as it runs, because this
				// class never calls commit.
				connection.setAutoCommit(true);
				// updateLog calls connect again. At that point the connection is open, and the
				// lock is reentrant for the same thread, so that inner call just returns true.
				if (Boolean.parseBoolean(properties.get("autoUpdate")))
					updateLog(true);
			}
			return true;
		} catch (EngineExceptionI e) {
			// Engine exceptions pass through unchanged; any other failure, SQL included, is
			// wrapped into one.
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	/** Closes the connection with the properties: the log of a session is not used after. */
	@Override
	public void cleanReportLog() {
		// The connection is closed before the parent class does its own cleanup.
		closeConnection();
		super.cleanReportLog();
	}

	@Override
	public synchronized void closeConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			// A failed close is only logged. The field is still set to null, so the next connect
			// opens a fresh connection.
			Global.getLogger().warn("unexpected", e);
		}
		connection = null;
	}

	/** Creates the schema and the tables that are missing. */
	@Override
	public void updateLog(boolean create) throws EngineExceptionI {
		// With create false, nothing is checked or created.
		if (!create)
			return;
		connect();
		synchronized (this) {
			try {
				// This runs under the instance lock, the same lock that update, query and
				// closeConnection take, so no other statement uses the connection during the DDL.
				UpdateDatabase.update(connection, properties.get("userLogRdbmsSchemaName"));
			} catch (SQLException e) {
				throw new EngineExceptionI(e);
			}
		}
	}

	/**
	 * Binds the values in order to the ? placeholders and returns the affected row count;
	 * updateAction and reportLinkChanges read a count of 0 as "no row yet, insert one".
	 */
	private synchronized int update(String sql, Object... values) throws EngineExceptionI {
		connect();
		try (PreparedStatement ps = connection.prepareStatement(sql.replace("XDI_", prefix + "XDI_"))) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i] instanceof Date d ? new Timestamp(d.getTime()) : values[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
	}

	/**
	 * Returns one map per row, keyed by column label.
	 */
	private synchronized List<Map<String, Object>> query(String sql, Object... values) throws EngineExceptionI {
		connect();
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql.replace("XDI_", prefix + "XDI_"))) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i] instanceof Date d ? new Timestamp(d.getTime()) : values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						Object value = rs.getObject(c);
						// Labels are upper-cased so lookups such as "SESS_ID" work whatever case
						// the database reports. A CLOB, such as XDI_DELIVERY.CONTENT, is read
						// whole into a String, with its length cast to int.
						row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), value instanceof Clob clob ? clob.getSubString(1, (int) clob.length()) : value);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
		return rows;
	}

	/**
	 * Any java.util.Date subtype, such as the Timestamp a driver returns, becomes a plain Date;
	 * null stays null.
	 */
	private static Date date(Object o) {
		return o == null ? null : new Date(((java.util.Date) o).getTime());
	}

	/**
	 * Builds a session from a row of SESSION_COLUMNS. SESS_ITER and STATUS are unboxed without a
	 * null check, so rows must have them; createSession writes STATUS as 0. A null ENGINE_PORT
	 * stays null, and a null PARENT_SESS_ITER becomes 0.
	 */
	private static SessionDataExchange session(Map<String, Object> row) {
		SessionDataExchange s = new SessionDataExchange();
		s.setId((String) row.get("SESS_ID"));
		s.setIter(((Number) row.get("SESS_ITER")).intValue());
		s.setName((String) row.get("SESS_NAME"));
		s.setDeliveryName((String) row.get("DELIVERY_NAME"));
		s.setConfiguration((String) row.get("CONFIGURATION"));
		s.setStatus(((Number) row.get("STATUS")).intValue());
		s.setMessage((String) row.get("MESSAGE"));
		s.setBeginDate(date(row.get("BEGIN_DATE")));
		s.setEndDate(date(row.get("END_DATE")));
		s.setEngineHost((String) row.get("ENGINE_HOST"));
		s.setEnginePort(row.get("ENGINE_PORT") == null ? null : ((Number) row.get("ENGINE_PORT")).intValue());
		s.setGuestHost((String) row.get("GUEST_HOST"));
		s.setLaunchMode((String) row.get("LAUNCH_MODE"));
		s.setExecutionMode((String) row.get("EXECUTION_MODE"));
		s.setLaunchUser((String) row.get("LAUNCH_USER"));
		s.setParentSessionId((String) row.get("PARENT_SESS_ID"));
		s.setParentSessionIter(row.get("PARENT_SESS_ITER") == null ? 0 : ((Number) row.get("PARENT_SESS_ITER")).intValue());
		s.setDeliveryId((String) row.get("DLV_ID"));
		s.setVersion((String) row.get("LOG_VERSION"));
		s.setLogClassName(RdbmsUserLog.class.getName());
		return s;
	}

	private Map<String, ISessionDataExchange> sessions(String where, Object... values) throws EngineExceptionI {
		Map<String, ISessionDataExchange> res = new LinkedHashMap<>();
		// The where text is inserted as given, with values bound to its placeholders. Newest
		// BEGIN_DATE comes first, and the LinkedHashMap keeps that order. SESS_ID is the primary
		// key, so no key repeats.
		for (Map<String, Object> row : query("SELECT " + SESSION_COLUMNS + " FROM XDI_SESSION " + where + " ORDER BY BEGIN_DATE DESC", values))
			res.put((String) row.get("SESS_ID"), session(row));
		return res;
	}

	@Override
	public void writeRecord(Record record) throws EngineExceptionI {
		if (record instanceof SessionStartRecord ssr) {
			// The first start of a session id inserts its row; any later start, a restart, updates
			// that same row.
			if (query("SELECT SESS_ID FROM XDI_SESSION WHERE SESS_ID = ?", ssr.getSessionID()).isEmpty())
				createSession(ssr);
			else
				restartSession(ssr);
		} else if (record instanceof SessionEndRecord ser)
			closeSession(ser);
		else if (record instanceof SessionActivityRecord sar)
			updateSessionActivity(sar);
		else if (record instanceof ChildSessionRecord csr)
			addChildSession(csr);
		else if (record instanceof VariableRecord vr)
			reportProperty(vr);
		else if (record instanceof DeliveryRecord dr)
			createDelivery(dr);
		else if (record instanceof ActionStartRecord asr)
			addAction(asr);
		else if (record instanceof ActionEndRecord aer)
			finalizeAction(aer);
		else if (record instanceof LinkRecord lr)
			reportLinkChanges(lr);
		else if (record instanceof ActionLogRecord alr)
			addActionLog(alr);
	}

	/**
	 * ACTIVITY_DATE and the engine host and port come from this runtime when the record is
	 * written. A record without a SessionStatic leaves DELIVERY_NAME and DLV_ID null, and then
	 * getSessionDelivery finds nothing for the session.
	 */
	@Override
	public int createSession(SessionStartRecord ssr) throws EngineExceptionI {
		SessionStatic st = ssr.getSessionStatic();
		return update("INSERT INTO XDI_SESSION (" + SESSION_COLUMNS + ") VALUES (?, ?, ?, ?, ?, 0, NULL, ?, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				ssr.getSessionID(), ssr.getSessionIter(), ssr.getSessionName(), st != null ? st.getDeliveryName() : null, ssr.getConfiguration(),
				ssr.getBeginDate(), new Date(), Global.HTTP_HOST, Global.HTTP_PORT, ssr.getGuestHost(), ssr.getLaunchMode(), ssr.getExecutionMode(),
				ssr.getUserName(), ssr.getParentSessionId(), ssr.getParentSessionIter(), st != null ? st.getDlvId() : null, getVersion());
	}

	/** The session runs again in a new iteration: its row takes the iteration, the begin date and the runtime of the restart. */
	@Override
	public int restartSession(SessionStartRecord ssr) throws EngineExceptionI {
		// SESS_NAME, CONFIGURATION, GUEST_HOST, the parent columns and DLV_ID keep their values
		// from the first start.
		return update("UPDATE XDI_SESSION SET SESS_ITER = ?, STATUS = 0, MESSAGE = NULL, BEGIN_DATE = ?, END_DATE = NULL, ACTIVITY_DATE = ?, ENGINE_HOST = ?, ENGINE_PORT = ?, LAUNCH_MODE = ?, EXECUTION_MODE = ?, LAUNCH_USER = ? WHERE SESS_ID = ?",
				ssr.getSessionIter(), ssr.getBeginDate(), new Date(), Global.HTTP_HOST, Global.HTTP_PORT, ssr.getLaunchMode(), ssr.getExecutionMode(),
				ssr.getUserName(), ssr.getSessionID());
	}

	@Override
	public int closeSession(SessionEndRecord ser) throws EngineExceptionI {
		// With no end date on the record, the current time is used. Setting END_DATE is what moves
		// the session into getLstClosedSessions.
		return update("UPDATE XDI_SESSION SET STATUS = ?, MESSAGE = ?, END_DATE = ?, ACTIVITY_DATE = ? WHERE SESS_ID = ?",
				ser.getSessionStatus(), ser.getSessionMsg(), ser.getEndDate() != null ? ser.getEndDate() : new Date(), new Date(),
				ser.getSessionID());
	}

	@Override
	public void updateSessionActivity(SessionActivityRecord sar) throws EngineExceptionI {
		// The activity date is this runtime's clock time, and getLstInactiveSessions compares it
		// with the same clock.
		update("UPDATE XDI_SESSION SET STATUS = ?, ACTIVITY_DATE = ? WHERE SESS_ID = ?", sar.getSessionStatus(), new Date(), sar.getSessionID());
	}

	@Override
	public int addChildSession(ChildSessionRecord csr) throws EngineExceptionI {
		// ACTION_NAME is null when the record carries no action.
		return update("INSERT INTO XDI_CHILD_SESSION (SESS_ID, SESS_ITER, CHILD_SESS_ID, ACTION_NAME) VALUES (?, ?, ?, ?)", csr.getSessionID(),
				csr.getSessionIter(), csr.getChildSessionId(), csr.getAction() == null ? null : csr.getAction().getActionName());
	}

	@Override
	public int reportProperty(VariableRecord var) throws EngineExceptionI {
		// NUM is the order that getLstProperties reads variables back in.
		return update("INSERT INTO XDI_VARIABLE (SESS_ID, SESS_ITER, NUM, NAME, VAR_TYPE, VAR_VALUE) VALUES (?, ?, ?, ?, ?, ?)", var.getSessionID(),
				var.getSessionIter(), var.getNum(), var.getName(), var.getType(), var.getValue());
	}

	/** Keeps the delivery document (as run, its configuration applied) once for its id and configuration. */
	@Override
	public int createDelivery(DeliveryRecord dr) throws EngineExceptionI {
		SessionStatic st = dr.getSessionStatic();
		// COALESCE treats a null configuration and an empty one as the same key, on both sides of
		// the comparison. If a row already exists, 0 is returned and nothing is written.
		if (!query("SELECT DLV_ID FROM XDI_DELIVERY WHERE DLV_ID = ? AND COALESCE(CONFIGURATION, '') = ?", st.getDlvId(),
				dr.getConfiguration() == null ? "" : dr.getConfiguration()).isEmpty())
			return 0;
		return update("INSERT INTO XDI_DELIVERY (DLV_ID, CONFIGURATION, DELIVERY_NAME, PROCESS_NAME, CONTENT) VALUES (?, ?, ?, ?, ?)", st.getDlvId(),
				dr.getConfiguration(), st.getDeliveryName(), dr.getProcessName(), dr.getBaos().toString(StandardCharsets.UTF_8));
	}

	/** Sets the row of the action (one per action: its last execution) with the given values, or inserts it. */
	private int updateAction(ActionRecord ar, String columns, Object... values) throws EngineExceptionI {
		// Builds one parameter array that serves both statements: the given values, then
		// SESS_ITER, NUM and SESS_ID, then ACTION_ID from key.
		Object[] all = Arrays.copyOf(values, values.length + 3);
		all[values.length] = ar.getSessionIter();
		all[values.length + 1] = ar.getNumAction();
		all[values.length + 2] = ar.getSessionID();
		Object[] key = { ar.getAction().getActionId() };
		// The columns must be separated by single commas. For example, "STATE, END_DATE" becomes
		// "STATE = ?, END_DATE = ?, SESS_ITER = ?, NUM = ?", followed by WHERE SESS_ID = ? AND
		// ACTION_ID = ?, which lines up with the array.
		String set = columns.replace(",", " = ?,") + " = ?, SESS_ITER = ?, NUM = ?";
		if (update("UPDATE XDI_ACTION SET " + set + " WHERE SESS_ID = ? AND ACTION_ID = ?", concat(all, key)) > 0)
			return 1;
		// With 2 values, "?, " is repeated 5 times and a final "?" follows, giving 6 placeholders
		// for the 2 columns plus SESS_ITER, NUM, SESS_ID and ACTION_ID.
		return update("INSERT INTO XDI_ACTION (" + columns + ", SESS_ITER, NUM, SESS_ID, ACTION_ID) VALUES (" + "?, ".repeat(values.length + 3) + "?)",
				concat(all, key));
	}

	/**
	 * Returns a new array holding a's elements followed by b's; neither input is changed.
	 */
	private static Object[] concat(Object[] a, Object[] b) {
		Object[] res = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	@Override
	public int addAction(ActionStartRecord action) throws EngineExceptionI {
		// END_DATE and ERROR_MESSAGE are set back to null so that a new run does not show the
		// previous run's end. NB_EXECUTION is left as it was.
		return updateAction(action, "ACTION_NAME, RUNTIME_NAME, ITERATION, STATE, BEGIN_DATE, END_DATE, BEGIN_ACTION, FATHER_ID, ERROR_MESSAGE",
				action.getAction().getActionName(), action.getActionRuntimeName(), action.getAction().getActionIteration(), action.getActionState(),
				action.getBeginDate(), null, action.getBeginAction(), action.getFatherId(), null);
	}

	@Override
	public int finalizeAction(ActionEndRecord action) throws EngineExceptionI {
		// RUNTIME_NAME, BEGIN_DATE, BEGIN_ACTION and FATHER_ID keep their start values. If no
		// start row exists, the insert leaves them null.
		return updateAction(action, "ACTION_NAME, ITERATION, STATE, END_DATE, NB_EXECUTION, ERROR_MESSAGE", action.getAction().getActionName(),
				action.getAction().getActionIteration(), action.getActionState(), action.getEndDate(), action.getNbExecution(), action.getActionErrorMsg());
	}

	/** Keeps the last state of the link (and its conditions, when the record carries them). */
	@Override
	public int reportLinkChanges(LinkRecord lr) throws EngineExceptionI {
		String linkId = lr.getLinkStatic().getId();
		// Condition texts are sent only when the record says it carries them. Otherwise the nulls
		// make COALESCE keep the texts stored before.
		String origin = lr.getWithTxt() ? lr.getsCondition_sOriginScript() : null;
		String executed = lr.getWithTxt() ? lr.getsCondition_sScript() : null;
		if (update("UPDATE XDI_LINK SET SESS_ITER = ?, LINK_ITER = ?, STATE = ?, LINK_DATE = ?, LINK_CONDITION = COALESCE(?, LINK_CONDITION), EXECUTED_CONDITION = COALESCE(?, EXECUTED_CONDITION) WHERE SESS_ID = ? AND LINK_ID = ?",
				lr.getSessionIter(), lr.getIter(), lr.getState(), lr.getDate(), origin, executed, lr.getSessionID(), linkId) > 0)
			return 1;
		return update("INSERT INTO XDI_LINK (SESS_ID, SESS_ITER, LINK_ID, LINK_ITER, STATE, LINK_DATE, LINK_CONDITION, EXECUTED_CONDITION) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				lr.getSessionID(), lr.getSessionIter(), linkId, lr.getIter(), lr.getState(), lr.getDate(), origin, executed);
	}

	@Override
	public void addActionLog(ActionLogRecord alr) throws EngineExceptionI {
		// Always appended, one row per message, dated from the record's millisecond time.
		update("INSERT INTO XDI_ACTION_LOG (SESS_ID, SESS_ITER, NUM, ACTION_ID, ACTION_PATH, PATH, LOG_DATE, MESSAGE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				alr.getSessionID(), alr.getSessionIter(), alr.getNum(), alr.getAction().getActionId(), alr.getActionPath().getPathWithIteration(),
				alr.getPath(), new Date(alr.getTimeInMillis()), alr.getMessage());
	}

	/** The delivery that the session runs, as it was kept when the session was created; null when the log has none. */
	@Override
	public IMemoryDelivery getSessionDelivery(String sessionId) throws EngineExceptionI {
		// The join repeats the COALESCE key of createDelivery, so a session with a null
		// configuration finds the delivery stored with a null one. The first row found is used.
		List<Map<String, Object>> rows = query("SELECT D.DELIVERY_NAME, D.CONTENT FROM XDI_DELIVERY D, XDI_SESSION S WHERE S.SESS_ID = ? AND D.DLV_ID = S.DLV_ID AND COALESCE(D.CONFIGURATION, '') = COALESCE(S.CONFIGURATION, '')",
				sessionId);
		if (rows.isEmpty() || rows.get(0).get("CONTENT") == null)
			return null;
		return new MemoryDelivery(new ByteArrayInputStream(((String) rows.get(0).get("CONTENT")).getBytes(StandardCharsets.UTF_8)),
				(String) rows.get(0).get("DELIVERY_NAME"), null);
	}

	/**
	 * Fills the actions of the session changed after the given action number (by action id).
	 * @return the last action number
	 */
	@Override
	public int getActions(String idSession, int sessIter, int lastNum, Map<String, IActionDataExchange> vListActions) throws EngineExceptionI {
		int last = lastNum;
		// SESS_ITER <= sessIter also brings in rows written by earlier iterations. Rows come in
		// ascending NUM order, so a row with the same action id that is read later replaces the
		// earlier one in the map.
		for (Map<String, Object> row : query("SELECT * FROM XDI_ACTION WHERE SESS_ID = ? AND SESS_ITER <= ? AND NUM > ? ORDER BY NUM", idSession, sessIter, lastNum)) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", row.get("ACTION_ID"));
			map.put("name", row.get("ACTION_NAME"));
			map.put("runtimeName", row.get("RUNTIME_NAME"));
			map.put("state", row.get("STATE"));
			map.put("beginDate", date(row.get("BEGIN_DATE")));
			map.put("endDate", date(row.get("END_DATE")));
			map.put("nbExecution", row.get("NB_EXECUTION"));
			map.put("iteration", row.get("ITERATION"));
			map.put("beginAction", row.get("BEGIN_ACTION"));
			map.put("errorMessage", row.get("ERROR_MESSAGE"));
			vListActions.put((String) row.get("ACTION_ID"), new ActionDataExchange(map));
			// Returns the highest NUM read, or lastNum unchanged when no row follows it; the
			// caller can pass it back to fetch only newer changes.
			last = Math.max(last, ((Number) row.get("NUM")).intValue());
		}
		return last;
	}

	@Override
	public Map<String, LinkDataExchangeI> getLstLinkChanges(MainEngineI engine) throws EngineExceptionI {
		Map<String, LinkDataExchangeI> res = new LinkedHashMap<>();
		// Returns every link row of the session, with no filter on iteration. A null LINK_ITER or
		// STATE is read as 0.
		for (Map<String, Object> row : query("SELECT * FROM XDI_LINK WHERE SESS_ID = ?", engine.getSessionID())) {
			LinkDataExchangeI lde = new LinkDataExchangeI();
			lde.linkId = (String) row.get("LINK_ID");
			lde.linkIter = row.get("LINK_ITER") == null ? 0 : ((Number) row.get("LINK_ITER")).intValue();
			lde.linkStatus = row.get("STATE") == null ? 0 : ((Number) row.get("STATE")).intValue();
			lde.linkDate = date(row.get("LINK_DATE"));
			lde.linkCondition = (String) row.get("LINK_CONDITION");
			lde.linkExecutedCondition = (String) row.get("EXECUTED_CONDITION");
			res.put(lde.linkId, lde);
		}
		return res;
	}

	@Override
	public ISessionDataExchange getSession(MainEngineI engine) throws EngineExceptionI {
		// Returns null when the session has no row.
		return sessions("WHERE SESS_ID = ?", engine.getSessionID()).get(engine.getSessionID());
	}

	@Override
	public Map<String, String> getLstChildSessions(MainEngineI engine) throws EngineExceptionI {
		Map<String, String> res = new LinkedHashMap<>();
		// If a child id appears twice, the row read last sets its action name.
		for (Map<String, Object> row : query("SELECT CHILD_SESS_ID, ACTION_NAME FROM XDI_CHILD_SESSION WHERE SESS_ID = ?", engine.getSessionID()))
			res.put((String) row.get("CHILD_SESS_ID"), (String) row.get("ACTION_NAME"));
		return res;
	}

	/** Fills the variables reported after the given number; returns the last number. */
	@Override
	public int getLstProperties(MainEngineI engine, int modificationLevel, Map<String, Variable> lstPropertyVars) throws EngineExceptionI {
		int last = modificationLevel;
		// For example, with level 2 and rows NUM 3 a=1 and NUM 5 a=2, the map ends with a=2 and 5
		// is returned; rows come in ascending NUM order, so each name keeps its latest value.
		for (Map<String, Object> row : query("SELECT NUM, NAME, VAR_TYPE, VAR_VALUE FROM XDI_VARIABLE WHERE SESS_ID = ? AND NUM > ? ORDER BY NUM",
				engine.getSessionID(), modificationLevel)) {
			Variable v = new Variable((String) row.get("NAME"), row.get("VAR_VALUE"));
			v.setType((String) row.get("VAR_TYPE"));
			lstPropertyVars.put(v.getName(), v);
			last = ((Number) row.get("NUM")).intValue();
		}
		return last;
	}

	@Override
	public Map<String, ISessionDataExchange> getLstClosedSessions() throws EngineExceptionI {
		// Ended sessions, newest begin date first.
		return sessions("WHERE END_DATE IS NOT NULL");
	}

	/** Running sessions whose last activity is older than twice the activity delta. */
	@Override
	public Map<String, ISessionDataExchange> getLstInactiveSessions() throws EngineExceptionI {
		return sessions("WHERE END_DATE IS NULL AND ACTIVITY_DATE < ?", new Date(System.currentTimeMillis() - 2 * ACTIVITY_DELTA));
	}

	@Override
	public long getSessionActivityDelta() {
		return ACTIVITY_DELTA;
	}

	/** The newest sessions (all when periodType is 0 or less) that pass the filters. */
	@Override
	public Map<String, ISessionDataExchange> getLstSessions(int periodType, List<SessionFilterCriteria> filterCriterias) throws EngineExceptionI {
		Map<String, ISessionDataExchange> res = new LinkedHashMap<>();
		// All sessions, newest first. A positive periodType caps the number of matching sessions:
		// with 10, the first 10 that pass the filters are returned.
		for (ISessionDataExchange s : sessions("").values()) {
			if (periodType > 0 && res.size() >= periodType)
				break;
			if (verifFilters(s, filterCriterias))
				res.put(s.getId(), s);
		}
		return res;
	}

	/** Deletes the session with all that the log keeps of it, and its delivery when no other session runs it. */
	@Override
	public int deleteSession(String idSession, int lMinDate) throws EngineExceptionI {
		// The rows that depend on the session are deleted first, and the session row after them.
		for (String table : new String[] { "XDI_CHILD_SESSION", "XDI_VARIABLE", "XDI_ACTION", "XDI_ACTION_LOG", "XDI_LINK" })
			update("DELETE FROM " + table + " WHERE SESS_ID = ?", idSession);
		// DLV_ID is read before the session row goes, because the delivery cleanup below needs it.
		List<Map<String, Object>> dlv = query("SELECT DLV_ID FROM XDI_SESSION WHERE SESS_ID = ?", idSession);
		int n = update("DELETE FROM XDI_SESSION WHERE SESS_ID = ?", idSession);
		// NOT EXISTS runs after this session's row is deleted, so only other sessions keep the
		// delivery. Only the session rows deleted, 0 or 1, are counted.
		if (!dlv.isEmpty() && dlv.get(0).get("DLV_ID") != null)
			update("DELETE FROM XDI_DELIVERY WHERE DLV_ID = ? AND NOT EXISTS (SELECT SESS_ID FROM XDI_SESSION WHERE DLV_ID = ?)", dlv.get(0).get("DLV_ID"),
					dlv.get(0).get("DLV_ID"));
		return n;
	}

	/** The ended sessions that match the name filters and statuses (and run on this runtime, if asked). */
	private List<ISessionDataExchange> purgeable(List<String> lstSessions, List<Integer> lstStatus, boolean currentRuntime) throws EngineExceptionI {
		List<ISessionDataExchange> res = new ArrayList<>();
		for (ISessionDataExchange s : getLstClosedSessions().values()) {
			boolean name = lstSessions == null || lstSessions.isEmpty()
					|| lstSessions.stream().anyMatch(f -> verifFilters(s, Map.<String, Object>of("nameFilter", f)));
			// An empty or null list disables a filter; a session must pass the name, status and
			// runtime checks to be kept.
			boolean status = lstStatus == null || lstStatus.isEmpty() || lstStatus.contains(s.getStatus());
			// Host is compared without case and port with equals, against this runtime's HTTP host
			// and port.
			boolean runtime = !currentRuntime || (Global.HTTP_HOST.equalsIgnoreCase(s.getEngineHost()) && Global.HTTP_PORT.equals(s.getEnginePort()));
			if (name && status && runtime)
				res.add(s);
		}
		return res;
	}

	/** Deletes the sessions ended before the date. */
	@Override
	public int purgeLogs(Date minDate, List<String> lstSessions, List<Integer> lstDeliveries, boolean closedOnly) throws EngineExceptionI {
		int n = 0;
		// As purgeable defines them, the list named lstDeliveries filters sessions by status, and
		// closedOnly keeps only the sessions of this runtime's host and port. Only ended sessions
		// are returned, so getEndDate is never null here.
		for (ISessionDataExchange s : purgeable(lstSessions, lstDeliveries, closedOnly)) {
			if (s.getEndDate().before(minDate))
				n += deleteSession(s.getId(), 0);
		}
		return n;
	}

	/** Keeps the given number of newest sessions, deletes the older ones. */
	@Override
	public void purgeLogs(int period, List<String> lstSessions, List<Integer> lstDeliveries, boolean closedOnly) throws EngineExceptionI {
		List<ISessionDataExchange> list = purgeable(lstSessions, lstDeliveries, closedOnly);
		// Keeps the first period sessions, the newest by begin date. With 10 sessions and period
		// 3, the seven from index 3 to 9 are deleted; a negative period deletes all of them, and a
		// period of 10 or more deletes none.
		for (ISessionDataExchange s : list.subList(Math.min(Math.max(period, 0), list.size()), list.size()))
			deleteSession(s.getId(), 0);
	}
}
