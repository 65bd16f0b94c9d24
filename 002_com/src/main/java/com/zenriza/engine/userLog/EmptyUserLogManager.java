/*
 * Implements IUserLogManager without any log behind it. The lifecycle, action, variable and link
 * reporting calls return without effect. Queries return null, 0 or false, and isConnected never
 * reports a connection.
 */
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
 * Implementation of the {@link IUserLogManager} interface for a target with no logs.
 * 
 */

public class EmptyUserLogManager implements IUserLogManager {

	@Override
	public void clear() {
		// Empty Implementation		
	}

	/**
	 * No delivery exists, so callers get null.
	 */
	@Override
	public IMemoryDelivery getSessionDelivery() throws EngineExceptionI {
		return null;		
	}

	@Override
	public void initLog(Map<String, String> properties, String logName,
			String type) throws EngineExceptionI {
		// Empty Implementation
		
	}

	@Override
	public void createSession() throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void restartSession() throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void closeSession() throws EngineExceptionI {
		// Empty Implementation
		
	}

	@Override
	public void closeConnection() {
		// Empty Implementation
	}

	@Override
	public void addAction(IAction action, int num)
			throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void addActionLog(IAction action, IAction actionPath, String path,	String message,
			int num) throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void finalizeAction(IAction action, int num)
			throws EngineExceptionI {
		// Empty Implementation		
	}

	/**
	 * No activity is tracked, so the delta is always 0.
	 */
	@Override
	public long getSessionActivityDelta() {
		return 0L;
	}

	@Override
	public void updateSessionActivity() throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void addChildSession(IAction act, int iteration, String sessId)
			throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void reportProperty(IAction action, Variable var, int num)
			throws EngineExceptionI {
		// Empty Implementation
	}

	@Override
	public void reportLinkChanges(ActionGraphLinkI agl,
			Boolean withTxt, Date date) throws EngineExceptionI {
		// Empty Implementation
	}

	/**
	 * Returns null rather than an empty session object.
	 */
	@Override
	public ISessionDataExchange getSession() throws EngineExceptionI {
		return null;
	}

	/**
	 * No child sessions are kept, and the result is null rather than an empty map.
	 */
	@Override
	public Map<String, String> getLstChildSessions() throws EngineExceptionI {
		return null;
	}

	/**
	 * Leaves lst unchanged and reports 0 properties.
	 */
	@Override
	public int getLstProperties(Map<String, Variable> lst) throws EngineExceptionI {
		return 0;
	}

	/**
	 * No link changes are kept, so the result is null.
	 */
	@Override
	public Map<String, LinkDataExchangeI> getLstLinkChanges() throws EngineExceptionI {
		return null;
	}

	/**
	 * Ignores every argument, leaves lstAct unchanged and returns 0.
	 */
	@Override
	public int getActions(String sessionId, int sessIter,
			int numAction, Map<String, IActionDataExchange> lstAct)
			throws EngineExceptionI {
		return 0;
	}

	/**
	 * Creates nothing, so getSessionDelivery still returns null afterwards.
	 */
	@Override
	public void createDelivery() throws EngineExceptionI {		
	}

	/**
	 * Always false, because no log target is ever opened.
	 */
	@Override
	public boolean isConnected() {
		return false;
	}	

}
