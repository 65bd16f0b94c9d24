package com.zenriza.engine.userLog;

import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** interface for the management of the logs
 */
public interface IUserLogI extends IRecordWriter{

	/**
	 * Besides the methods below, implementations must also provide writeRecord from IRecordWriter.
	 * initLog also receives a version string, and updateLog(true) creates the entries required for
	 * the current log version. The two purgeLogs overloads differ: the Date form returns an int,
	 * while the int period form returns nothing.
	 */
	String getVersion();
	
	/** Update the log information in database
	 * @param create <b>true</b> to create the entries required for the current log version
	 * @throws EngineExceptionI
	 */
	void updateLog(boolean create) throws EngineExceptionI;
	
	/** initializes the logging for the current session
	 * @param logParams specific parameters for the log engine
	 * @throws EngineExceptionI
	 */
	int initLog(Map<String, String> logParams, String repositoryName, String version) throws EngineExceptionI;
	
	/** Get the content of the session delivery
	 * @throws EngineExceptionI
	 */
	IMemoryDelivery getSessionDelivery(String user) throws EngineExceptionI;
	
	
	/** Report a new delivery to log
	 * @throws EngineExceptionI
	 */
	int createDelivery(SessionRecorder.DeliveryRecord input) throws EngineExceptionI;

	
	/** Create a new session in the log
	 * @throws EngineExceptionI
	 */
	int createSession(SessionRecorder.SessionStartRecord input) throws EngineExceptionI;
	
	/** Restart a session
	 * @throws EngineExceptionI
	 */
	int restartSession(SessionRecorder.SessionStartRecord input) throws EngineExceptionI;

	/** Close the session in the log
	 * @throws EngineExceptionI
	 */
	int closeSession(SessionRecorder.SessionEndRecord input) throws EngineExceptionI;

	/** Add a new action to the log
	 * @throws EngineExceptionI
	 */
	int addAction(SessionRecorder.ActionStartRecord input) throws EngineExceptionI;

	/** Report IAction generating a child session
	 * @throws EngineExceptionI
	 */
	int addChildSession(SessionRecorder.ChildSessionRecord input) throws EngineExceptionI;


	/** Finalize an action
	 * @throws EngineExceptionI
	 */
	int finalizeAction(SessionRecorder.ActionEndRecord input) throws EngineExceptionI;

	/** Report a change in the link status
	 * @throws EngineExceptionI
	 */
	int reportLinkChanges(SessionRecorder.LinkRecord input) throws EngineExceptionI;

	/** Report a change in a property
	 * @throws EngineExceptionI
	 */
	int reportProperty(SessionRecorder.VariableRecord input) throws EngineExceptionI;

	/** update the records into the database
	 **/
	void cleanReportLog();

	/** Get a session from database
	 * @throws EngineExceptionI
	 */
	ISessionDataExchange getSession(MainEngineI engineToSend) throws EngineExceptionI;

	/** List child sessions
	 * @throws EngineExceptionI
	 */
	Map<String, String> getLstChildSessions(MainEngineI engineToSend) throws EngineExceptionI;

	/** List the properties of a session
	 * @throws EngineExceptionI
	 */
	int getLstProperties
	(
			MainEngineI engineToSend, 
			int modificationLevel, 
   		    Map<String, Variable> lstPropertyVars 
	) throws EngineExceptionI;


	/** Get a list of change in links 
	 * @throws EngineExceptionI
	 */
	Map<String, LinkDataExchangeI> getLstLinkChanges(MainEngineI engineToSend) throws EngineExceptionI;


	/** Purge logs
	 * @throws EngineExceptionI
	 */
	int purgeLogs(
			Date minDate,
			List<String> lstSessions, 
			List<Integer> lstDeliveries, 
			boolean closedOnly
	) throws EngineExceptionI;


	/** Delete a session
	 * @throws EngineExceptionI
	 */
	int deleteSession(String idSession, int lMinDate) throws EngineExceptionI;

	/** List Closed sessions
	 * @throws EngineExceptionI
	 */
	Map<String, ISessionDataExchange> getLstClosedSessions() throws EngineExceptionI;

	/** List sessions
	 * @throws EngineExceptionI
	 */
	Map<String, ISessionDataExchange> getLstSessions(int periodType, List<SessionFilterCriteria> filterCriterias) throws EngineExceptionI;

	
	/** Purge logs
	 * @throws EngineExceptionI
	 */
	void purgeLogs(
			int period,
			List<String> lstSessions, 
			List<Integer> lstDeliveries, 
			boolean closedOnly
	) throws EngineExceptionI;
	
	/** Add a log message to an action
	 * @throws EngineExceptionI
	 */
	void addActionLog(SessionRecorder.ActionLogRecord input) throws EngineExceptionI;
	
	/** Get the list of actions being part of the session
	 * @param vListActions
	 * @return the total number of actions included in the session
	 * @throws EngineExceptionI
	 */
	int getActions(
			String idSession, 
			int firstItem, 
			int numItems, 
			Map<String, IActionDataExchange> vListActions
	) throws EngineExceptionI;

	/**
	 * @throws EngineExceptionI
	 */
	boolean connect() throws EngineExceptionI;

	/**
	 * @throws EngineExceptionI
	 */
	void updateSessionActivity(SessionRecorder.SessionActivityRecord input) throws EngineExceptionI;

	/**
	 * Counterpart of IUserLogManager.getSessionActivityDelta, which is documented there as the
	 * time before inactivity management. This interface fixes no unit for the long value. The
	 * other members dealing with session activity are updateSessionActivity and
	 * getLstInactiveSessions.
	 */
	long getSessionActivityDelta();

	/**
	 * Unlike connect, this method declares no checked exception, so callers can close in cleanup
	 * paths without handling EngineExceptionI. connect reports its outcome as a boolean.
	 */
	void closeConnection();

	/**
	 * @throws EngineExceptionI
	 */
	Map<String, ISessionDataExchange> getLstInactiveSessions() throws EngineExceptionI;

}
