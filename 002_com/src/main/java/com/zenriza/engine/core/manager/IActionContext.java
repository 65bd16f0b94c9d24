/*
 * Declares what a running action can ask of its engine: its variable getter and publisher, named
 * connection managers, bind iteration and stop state, parent context, decryption, substitution
 * scripts, script contexts, JDBC data sources and the named object manager.
 */
package com.zenriza.engine.core.manager;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;

import java.sql.Connection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Context of a running action.
 */
public interface IActionContext {

	void notifyAction();

	IVariableGetter getGetter();

	IVariablePublisher getPublisher();

	void setCurrentBindIteration(int numRecord);

	Boolean lstSrcBindsContainsKey(String strKey);

	boolean existsConnectionManager(String managerName) throws EngineExceptionI;

	void addNewConnectionManager(String managerName, String connectionName, String connectionType);

	ConnectionManagerI getConnectionManager(String managerName) throws EngineExceptionI;

	void addChildSession(String sessionID, int iteration) throws EngineExceptionI;

	String getActionId();

	String getActionName();

	long getCurrentBindIteration();

	IActionBind getSrcBind(String actionName);

	IActionBind getTrgBind(String actionName);

	boolean getAllowsScriptingErrors();

	void setCanBeStopped(boolean canBeStopped);

	boolean isSrcBindedAction();

	boolean getIsStopping();

	boolean hasFather();

	IActionContext getFatherContext();

	boolean getToleratedError();

	String decryptString(String s) throws EngineExceptionI;

	void notifyIsConnectedBindedAndRunning();

	/**
	 * The lock is a ReentrantLock, so the holding thread may lock it again and must unlock it as
	 * many times as it locked it.
	 */
	ReentrantLock getConnectionlock();

	/**
	 * Declares InterruptedException, so callers must handle an interrupt during binding.
	 */
	void bindWithTarget(NotFetchedResultSetBindI rsb) throws EngineExceptionI, InterruptedException;

	boolean isStopBindOnError();

	ISessionContext getEngineContext();

	String executeSubstitutionScript(String sTxt, String testType) throws EngineExceptionI;

	IScriptContext createScriptContext(String testType);

	/**
	 * Builds the data source from the manager's connection settings; it yields
	 * RuntimeConnection<Connection> objects by name.
	 */
	RuntimeDatasource<Connection> createJdbcContainer(ConnectionManagerI connManager) throws EngineExceptionI;

	INamedObjectManager getNamedObjectManager();
}
