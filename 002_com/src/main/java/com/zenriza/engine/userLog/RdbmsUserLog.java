package com.zenriza.engine.userLog;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.connections.tools.JdbcFunctions;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.zenriza.engine.userLog.SessionRecorder.ActionEndRecord;
import com.zenriza.engine.userLog.SessionRecorder.ActionLogRecord;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The session log in a relational database (the log parameters userLogRdbms*):
 * the sessions, their child sessions and their variables, in the tables
 * XDI_SESSION, XDI_CHILD_SESSION and XDI_VARIABLE (created by updateLog).
 * The actions, links and action messages are not kept by this log.
 */
public class RdbmsUserLog extends UserLogI {
	private static final long ACTIVITY_DELTA = 60000;
	private static final String SESSION_COLUMNS = "SESS_ID, SESS_ITER, SESS_NAME, DELIVERY_NAME, CONFIGURATION, STATUS, MESSAGE, BEGIN_DATE, END_DATE, ACTIVITY_DATE, ENGINE_HOST, ENGINE_PORT, GUEST_HOST, LAUNCH_MODE, EXECUTION_MODE, LAUNCH_USER, PARENT_SESS_ID, PARENT_SESS_ITER";
	private Connection connection;
	private String prefix = "";

	@Override
	public String getVersion() {
		return UpdateDatabase.Version.V1700.toString();
	}

	@Override
	public int initLog(Map<String, String> logParams, String repositoryName, String version) throws EngineExceptionI {
		setProperties(logParams);
		String schema = logParams.get("userLogRdbmsSchemaName");
		prefix = schema == null || schema.isEmpty() ? "" : schema + ".";
		return 0;
	}

	@Override
	public synchronized boolean connect() throws EngineExceptionI {
		try {
			if (connection == null || connection.isClosed()) {
				connection = JdbcFunctions.rapidConnect(getProperty("userLogRdbmsDriver"), getProperty("userLogRdbmsUrl"),
						properties.get("userLogRdbmsUser"), properties.get("userLogRdbmsPassword"),
						properties.get("userLogRdbmsEncryptedPassword"), properties.get("userLogRdbmsModule"));
				connection.setAutoCommit(true);
				if (Boolean.parseBoolean(properties.get("autoUpdate")))
					updateLog(true);
			}
			return true;
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}

	@Override
	public synchronized void closeConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			Global.getLogger().warn("unexpected", e);
		}
		connection = null;
	}

	/** Creates the tables that are missing. */
	@Override
	public void updateLog(boolean create) throws EngineExceptionI {
		if (!create)
			return;
		connect();
		String[] tables = {
				"XDI_SESSION (SESS_ID VARCHAR(100), SESS_ITER INT, SESS_NAME VARCHAR(1000), DELIVERY_NAME VARCHAR(1000), CONFIGURATION VARCHAR(255), STATUS INT, MESSAGE VARCHAR(4000), BEGIN_DATE TIMESTAMP, END_DATE TIMESTAMP, ACTIVITY_DATE TIMESTAMP, ENGINE_HOST VARCHAR(255), ENGINE_PORT INT, GUEST_HOST VARCHAR(255), LAUNCH_MODE VARCHAR(100), EXECUTION_MODE VARCHAR(100), LAUNCH_USER VARCHAR(255), PARENT_SESS_ID VARCHAR(100), PARENT_SESS_ITER INT, PRIMARY KEY (SESS_ID, SESS_ITER))",
				"XDI_CHILD_SESSION (SESS_ID VARCHAR(100), SESS_ITER INT, CHILD_SESS_ID VARCHAR(100), ACTION_PATH VARCHAR(4000))",
				"XDI_VARIABLE (SESS_ID VARCHAR(100), SESS_ITER INT, NUM BIGINT, NAME VARCHAR(4000), VAR_TYPE VARCHAR(100), VAR_VALUE VARCHAR(32000))" };
		for (String table : tables) {
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE TABLE " + prefix + table);
			} catch (SQLException e) {
				Global.getLogger().debug("table not created (it may exist): {}", e.getMessage());
			}
		}
	}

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

	private synchronized List<Map<String, Object>> query(String sql, Object... values) throws EngineExceptionI {
		connect();
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql.replace("XDI_", prefix + "XDI_"))) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i] instanceof Date d ? new Timestamp(d.getTime()) : values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						row.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getObject(c));
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new EngineExceptionI(e);
		}
		return rows;
	}

	private static Date date(Object o) {
		return o == null ? null : new Date(((java.util.Date) o).getTime());
	}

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
		s.setLogClassName(RdbmsUserLog.class.getName());
		return s;
	}

	private Map<String, ISessionDataExchange> sessions(String where, Object... values) throws EngineExceptionI {
		Map<String, ISessionDataExchange> res = new LinkedHashMap<>();
		for (Map<String, Object> row : query("SELECT " + SESSION_COLUMNS + " FROM XDI_SESSION " + where + " ORDER BY BEGIN_DATE DESC", values))
			res.put((String) row.get("SESS_ID"), session(row));
		return res;
	}

	@Override
	public void writeRecord(Record record) throws EngineExceptionI {
		if (record instanceof SessionStartRecord ssr) {
			if (query("SELECT SESS_ID FROM XDI_SESSION WHERE SESS_ID = ? AND SESS_ITER = ?", ssr.getSessionID(), ssr.getSessionIter()).isEmpty())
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

	@Override
	public int createSession(SessionStartRecord ssr) throws EngineExceptionI {
		String delivery = ssr.getSessionStatic() != null ? ssr.getSessionStatic().getDeliveryName() : null;
		return update("INSERT INTO XDI_SESSION (" + SESSION_COLUMNS + ") VALUES (?, ?, ?, ?, ?, 0, NULL, ?, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				ssr.getSessionID(), ssr.getSessionIter(), ssr.getSessionName(), delivery, ssr.getConfiguration(), ssr.getBeginDate(),
				new Date(), Global.HTTP_HOST, Global.HTTP_PORT, ssr.getGuestHost(), ssr.getLaunchMode(), ssr.getExecutionMode(),
				ssr.getUserName(), ssr.getParentSessionId(), ssr.getParentSessionIter());
	}

	@Override
	public int restartSession(SessionStartRecord ssr) throws EngineExceptionI {
		return update("UPDATE XDI_SESSION SET STATUS = 0, MESSAGE = NULL, END_DATE = NULL, ACTIVITY_DATE = ? WHERE SESS_ID = ? AND SESS_ITER = ?",
				new Date(), ssr.getSessionID(), ssr.getSessionIter());
	}

	@Override
	public int closeSession(SessionEndRecord ser) throws EngineExceptionI {
		return update("UPDATE XDI_SESSION SET STATUS = ?, MESSAGE = ?, END_DATE = ?, ACTIVITY_DATE = ? WHERE SESS_ID = ? AND SESS_ITER = ?",
				ser.getSessionStatus(), ser.getSessionMsg(), ser.getEndDate() != null ? ser.getEndDate() : new Date(), new Date(),
				ser.getSessionID(), ser.getSessionIter());
	}

	@Override
	public void updateSessionActivity(SessionActivityRecord sar) throws EngineExceptionI {
		update("UPDATE XDI_SESSION SET STATUS = ?, ACTIVITY_DATE = ? WHERE SESS_ID = ? AND SESS_ITER = ?", sar.getSessionStatus(), new Date(),
				sar.getSessionID(), sar.getSessionIter());
	}

	@Override
	public int addChildSession(ChildSessionRecord csr) throws EngineExceptionI {
		return update("INSERT INTO XDI_CHILD_SESSION (SESS_ID, SESS_ITER, CHILD_SESS_ID, ACTION_PATH) VALUES (?, ?, ?, ?)", csr.getSessionID(),
				csr.getSessionIter(), csr.getChildSessionId(), csr.getAction() == null ? null : csr.getAction().getPathWithIteration());
	}

	@Override
	public int reportProperty(VariableRecord var) throws EngineExceptionI {
		return update("INSERT INTO XDI_VARIABLE (SESS_ID, SESS_ITER, NUM, NAME, VAR_TYPE, VAR_VALUE) VALUES (?, ?, ?, ?, ?, ?)", var.getSessionID(),
				var.getSessionIter(), var.getNum(), var.getName(), var.getType(), var.getValue());
	}

	@Override
	public int createDelivery(DeliveryRecord dr) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int addAction(ActionStartRecord action) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int finalizeAction(ActionEndRecord action) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int reportLinkChanges(LinkRecord lr) throws EngineExceptionI {
		return 0;
	}

	@Override
	public void addActionLog(ActionLogRecord alr) throws EngineExceptionI {
	}

	@Override
	public IMemoryDelivery getSessionDelivery(String user) throws EngineExceptionI {
		return null;
	}

	@Override
	public int getActions(String idSession, int firstItem, int numItems, Map<String, IActionDataExchange> vListActions) throws EngineExceptionI {
		return 0;
	}

	@Override
	public Map<String, LinkDataExchangeI> getLstLinkChanges(MainEngineI engineToSend) throws EngineExceptionI {
		return Collections.emptyMap();
	}

	@Override
	public ISessionDataExchange getSession(MainEngineI engine) throws EngineExceptionI {
		return sessions("WHERE SESS_ID = ? AND SESS_ITER = ?", engine.getSessionID(), engine.getSessionIter()).get(engine.getSessionID());
	}

	@Override
	public Map<String, String> getLstChildSessions(MainEngineI engine) throws EngineExceptionI {
		Map<String, String> res = new LinkedHashMap<>();
		for (Map<String, Object> row : query("SELECT CHILD_SESS_ID, ACTION_PATH FROM XDI_CHILD_SESSION WHERE SESS_ID = ? AND SESS_ITER = ?",
				engine.getSessionID(), engine.getSessionIter()))
			res.put((String) row.get("CHILD_SESS_ID"), (String) row.get("ACTION_PATH"));
		return res;
	}

	/** Fills the variables reported after the given number; returns the last number. */
	@Override
	public int getLstProperties(MainEngineI engine, int modificationLevel, Map<String, Variable> lstPropertyVars) throws EngineExceptionI {
		int last = modificationLevel;
		for (Map<String, Object> row : query("SELECT NUM, NAME, VAR_TYPE, VAR_VALUE FROM XDI_VARIABLE WHERE SESS_ID = ? AND SESS_ITER = ? AND NUM > ? ORDER BY NUM",
				engine.getSessionID(), engine.getSessionIter(), modificationLevel)) {
			Variable v = new Variable((String) row.get("NAME"), row.get("VAR_VALUE"));
			v.setType((String) row.get("VAR_TYPE"));
			lstPropertyVars.put(v.getName(), v);
			last = ((Number) row.get("NUM")).intValue();
		}
		return last;
	}

	@Override
	public Map<String, ISessionDataExchange> getLstClosedSessions() throws EngineExceptionI {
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
		for (ISessionDataExchange s : sessions("").values()) {
			if (periodType > 0 && res.size() >= periodType)
				break;
			if (verifFilters(s, filterCriterias))
				res.put(s.getId(), s);
		}
		return res;
	}

	@Override
	public int deleteSession(String idSession, int lMinDate) throws EngineExceptionI {
		update("DELETE FROM XDI_CHILD_SESSION WHERE SESS_ID = ?", idSession);
		update("DELETE FROM XDI_VARIABLE WHERE SESS_ID = ?", idSession);
		return update("DELETE FROM XDI_SESSION WHERE SESS_ID = ?", idSession);
	}

	/** The ended sessions that match the name filters and statuses (and run on this runtime, if asked). */
	private List<ISessionDataExchange> purgeable(List<String> lstSessions, List<Integer> lstStatus, boolean currentRuntime) throws EngineExceptionI {
		List<ISessionDataExchange> res = new ArrayList<>();
		for (ISessionDataExchange s : getLstClosedSessions().values()) {
			boolean name = lstSessions == null || lstSessions.isEmpty()
					|| lstSessions.stream().anyMatch(f -> verifFilters(s, Map.<String, Object>of("nameFilter", f)));
			boolean status = lstStatus == null || lstStatus.isEmpty() || lstStatus.contains(s.getStatus());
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
		for (ISessionDataExchange s : list.subList(Math.min(Math.max(period, 0), list.size()), list.size()))
			deleteSession(s.getId(), 0);
	}
}
