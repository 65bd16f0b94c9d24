package com.zenriza.engine.userLog;

import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.Map;

/**
 * Counterpart of IUserLogI bound to a current session. Most calls here take no user or engine
 * argument and act on the current session, as getSession documents. getActions is the exception
 * and still takes an explicit idSession. Events are passed as engine objects (IAction, Variable,
 * ActionGraphLinkI) rather than SessionRecorder records. The reporting methods return void where
 * IUserLogI returns an int, and initLog returns nothing here. The connection is checked with
 * isConnected rather than opened with connect. Per its doc, closeConnection closes only when
 * needed, once no session remains open. reportLinkChanges takes a boxed Boolean status, so null is
 * a possible argument.
 */
public interface IUserLogManager {

	/** Clears the log information
	 */
	public void clear();

	/** Retrieve the current status of the delivery loaded in memory
	 * @return the status of the delivery
	 * @throws EngineExceptionI
	 */
	IMemoryDelivery getSessionDelivery() throws EngineExceptionI;

	
	/** initializes the logging for the current session
	 * @param logParams specific parameters for the log engine
	 * @throws EngineExceptionI
	 */
	void initLog(Map<String, String> logParams, String repositoryName, String version) throws EngineExceptionI;

	/** Initialize the session information for the log
	 * @throws EngineExceptionI
	 */
	void createSession() throws EngineExceptionI;
	
	/** Restart a session
	 * @throws EngineExceptionI
	 */
	void restartSession() throws EngineExceptionI;

	/** Close the session in the log
	 * @throws EngineExceptionI
	 */
	void closeSession() throws EngineExceptionI;


	/** Closes the current connection, if necessary if there is no more session opened
	 */
	void closeConnection();

	/** Adds an action to the log
	 * @param action
	 * @param status
	 * @throws EngineExceptionI
	 */
	void addAction( IAction action, int status) throws EngineExceptionI;
	
	/** Adds a log message to an action
	 * @param action
	 * @param message
	 * @param messageType
	 * @throws EngineExceptionI 
	 */
	void addActionLog(IAction action, IAction parentAction, String laucherName, String message, int messageType) throws EngineExceptionI;
	
	/** finalize an action
	 * @param action
	 * @param retCode
	 * @throws EngineExceptionI
	 */
	void finalizeAction( IAction action,  int retCode) throws EngineExceptionI;

	/** Get the time before inactivity management
	 */
	long getSessionActivityDelta();
	
	/** Update the fact the session is active
	 * @throws EngineExceptionI
	 */
	void updateSessionActivity() throws EngineExceptionI;
	

	/** Report action generating a child session
	 * @param action
	 * @param status
	 * @param linkedSession
	 * @throws EngineExceptionI
	 */
	void addChildSession(
			IAction action, 
			int status, 
			String linkedSession
	) throws EngineExceptionI;


	/** Report a change in a property
	 * @param action
	 * @param variable
	 * @param messageType
	 * @throws EngineExceptionI
	 */
	void reportProperty(
			IAction action, 
			Variable variable, 
			int messageType
	) throws EngineExceptionI;

	/** Report a change in the link status
	 * @param link
	 * @param status
	 * @param date
	 * @throws EngineExceptionI
	 */
	void reportLinkChanges(
			ActionGraphLinkI link, 
			Boolean status, 
			java.util.Date date
	) throws EngineExceptionI;

	/** Get the current session
	 * @throws EngineExceptionI
	 */
	ISessionDataExchange getSession() throws EngineExceptionI;

	/** List child sessions
	 * @throws EngineExceptionI
	 */
	public Map<String, String> getLstChildSessions() throws EngineExceptionI;

	
	/** List the properties of the session
	 * @param lstVars
	 * @throws EngineExceptionI 
	 */
	int getLstProperties(Map<String, Variable> lstVars ) throws EngineExceptionI;

	/** Get a list of change in links
	 * @throws EngineExceptionI 
	 */
	Map<String, LinkDataExchangeI> getLstLinkChanges() throws EngineExceptionI;

	/** Get the list of actions being part of the session
	 * @param vListActions
	 * @return the total number of actions included in the session
	 * @throws EngineExceptionI
	 */
	int getActions(
			String idSession, 
			int firstItem, 
			int numItems, 
			Map<String,IActionDataExchange> vListActions
	) throws EngineExceptionI;
	
	 /**Checks whether the connection is still alive
     */
    boolean isConnected();
		
	/** Report a new delivery loaded 
	 * @throws EngineExceptionI
	 */
	void createDelivery() throws EngineExceptionI;

}
