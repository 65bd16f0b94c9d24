/*
 * Implements IUserLogI with no storage behind it. Every write, update, purge and close method does
 * nothing, and every read returns null, 0, false or an empty map. Callers can iterate the result
 * of getLstSessions directly, but the other map-returning methods give null.
 */
package com.zenriza.engine.userLog;

import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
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

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link IUserLogI} interface for a target with no logs.
 * 
 */
@Deprecated
public class EmptyUserLog implements IUserLogI {

	/**
	 * Reports zero actions and leaves lstAct unchanged.
	 */
	@Override
	public int getActions(String sessionId, int sessIter, int numAction, Map<String, IActionDataExchange> lstAct) throws EngineExceptionI {
		return 0;
	}

	@Override
	public String getVersion() {
		// No version string exists, so callers get null.
		return null;
	}

	@Override
	public void updateLog(boolean force) throws EngineExceptionI {
	}

	/**
	 * Returns 0 without reading properties, logName or type.
	 */
	@Override
	public int initLog(Map<String, String> properties, String logName, String type) throws EngineExceptionI {
		return 0;
	}

	@Override
	public IMemoryDelivery getSessionDelivery(String sessionId) throws EngineExceptionI {
		// No delivery is kept, so the result is null for any session id.
		return null;
	}

	@Override
	public int createDelivery(DeliveryRecord dr) throws EngineExceptionI {
		return 0;
	}

	/**
	 * Nothing is created, and the status returned is 0.
	 */
	@Override
	public int createSession(SessionStartRecord ssr) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int restartSession(SessionStartRecord ssr) throws EngineExceptionI {
		return 0;
	}

	/**
	 * Closing a session records nothing and returns 0.
	 */
	@Override
	public int closeSession(SessionEndRecord ser) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int addAction(ActionStartRecord action) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int addChildSession(ChildSessionRecord csr) throws EngineExceptionI {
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

	/**
	 * Variables passed here are dropped, and the result is 0.
	 */
	@Override
	public int reportProperty(VariableRecord var) throws EngineExceptionI {
		return 0;
	}

	@Override
	public void cleanReportLog() {
	}

	/**
	 * No session data exists, so the result is null whatever mainEngine is given.
	 */
	@Override
	public ISessionDataExchange getSession(MainEngineI mainEngine) throws EngineExceptionI {
		return null;
	}

	@Override
	public Map<String, String> getLstChildSessions(MainEngineI mainEngine) throws EngineExceptionI {
		return null;
	}

	/**
	 * Leaves lst unchanged and reports 0 properties.
	 */
	@Override
	public int getLstProperties(MainEngineI mainEngine, int lastvarNum, Map<String, Variable> lst) throws EngineExceptionI {
		return 0;
	}

	@Override
	public Map<String, LinkDataExchangeI> getLstLinkChanges(MainEngineI mainEngine) throws EngineExceptionI {
		return null;
	}

	/**
	 * Nothing is stored, so nothing is purged, and the count is 0.
	 */
	@Override
	public int purgeLogs(Date untilDate, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
		return 0;
	}

	@Override
	public int deleteSession(String sessionId, int logLevel) throws EngineExceptionI {
		return 0;
	}

	@Override
	public Map<String, ISessionDataExchange> getLstClosedSessions() throws EngineExceptionI {
		return null;
	}

	/**
	 * Unlike the other map lookups, this returns an immutable empty map rather than null, so
	 * adding to it throws UnsupportedOperationException.
	 */
	@Override
	public Map<String, ISessionDataExchange> getLstSessions(int nbSessions, List<SessionFilterCriteria> lstfilters) throws EngineExceptionI {
		return Collections.emptyMap();
	}

	@Override
	public void purgeLogs(int nbSessions, List<String> filters, List<Integer> statusList, boolean currentRuntime) throws EngineExceptionI {
	}

	/**
	 * Records written through IRecordWriter are discarded.
	 */
	@Override
	public void writeRecord(Record record) throws EngineExceptionI {

	}

	@Override
	public void addActionLog(ActionLogRecord alr) throws EngineExceptionI {
	}

	/**
	 * Reports that no connection was made.
	 */
	@Override
	public boolean connect() throws EngineExceptionI {
		return false;
	}

	@Override
	public void updateSessionActivity(SessionActivityRecord sar) throws EngineExceptionI {
	}

	/**
	 * No activity is tracked, so the delta is 0.
	 */
	@Override
	public long getSessionActivityDelta() {
		return 0;
	}

	@Override
	public void closeConnection() {
	}

	/**
	 * Returns null, like getLstClosedSessions.
	 */
	@Override
	public Map<String, ISessionDataExchange> getLstInactiveSessions() throws EngineExceptionI {
		return null;
	}

}
