/*
 * Runs one wrapped action implementation and records how it ends. It can hold a named lock while
 * it works. It runs the action's prepare, execute and finalize steps, or, for a direct bind, loops
 * over a source result set and runs the fetch step once for each row that passes the link
 * condition. Failures are not thrown out of executeCode: they become context variables (return
 * message, stack trace, chained SQL traces), and the method returns -1. The executor also opens
 * JDBC connections for the action. It reads and writes many public fields on the wrapped object,
 * so setConnection must run before the delimiters, fetch sizes or finalConnectionName it fills in
 * are used.
 */
package com.zenriza.engine.manager;

import com.zenriza.engine.Global;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.BindExpressionReplacer;
import com.zenriza.engine.action.common.IAutomaticSemaphore;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.EngineContextI;
import com.zenriza.engine.main.action.ActionBindI;
import com.zenriza.engine.main.scripting.ScriptManagerI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The wrapped action calls back into this handler. It can also run as a Runnable, either on the
 * thread built by runAction or by calling run directly.
 */
public class ActionCodeExecutor implements IActionCodeI, Runnable, ActionCodeTypeI.ActionCodeTypeHandler {

	/**
	 * The action being run, set once in the constructor. Its public fields (actionName,
	 * actionContext, sessionName, actionLevel and others) are the shared state every method here
	 * reads or writes.
	 */
	ActionCodeTypeI 		wrapped;	
	private EngineContextI	engineContext;
	/**
	 * May be null or empty. executeCode can replace it with the default name from an
	 * IAutomaticSemaphore, and later runs of this executor then reuse that name.
	 */
	private String			semaphoreLockName;

	public final Logger logger = LogManager.getLogger("com.zenriza.engine");
	
	/**
	 * Holds the first exception raised by executeDirectBindedFetch. It is kept across loop passes
	 * so the loop can go on when stop-on-error is off, and it is thrown once the loop ends.
	 */
	private Exception exception;
	/**
	 * Registers itself as handler before anything else, so callbacks made by the action reach this
	 * executor. A lock is registered only when a name is given.
	 */
	public ActionCodeExecutor(ActionCode actionCode, ActionCodeTypeI actionInst, String semaphoreLockName) {
		this.wrapped = actionInst;
		this.wrapped.setActionCodeTypeHandler(this);
		this.actionCode = actionCode;
		this.engineContext = actionCode.getMainContext();
		this.semaphoreLockName = semaphoreLockName;
		if(this.semaphoreLockName!=null)
			this.engineContext.getActionSynchronizer().registerLock(this.semaphoreLockName);
		
	}
	
	/**
	 * Returns 0 on success and -1 on failure. Another value can come from prepareExecuteCode or
	 * the bind path. Exceptions are recorded as variables rather than thrown. The outer catches
	 * only see failures after the inner catches have wrapped them as EngineExceptionI.
	 */
	@Override
	public int executeCode(){
		int ret = 0;
		ActionBindI	aBind = null;

		Global.dLog.write(wrapped.sessionName, "ActionCodeTypeI=>executeCode",
				wrapped.actionName + Messages.getString("ActionCodeExecutor.0"),
				3,
				wrapped.actionLevel,
				"DEBUG");


		// Source-bound actions never take the lock. Other actions take it only when there is a
		// name. For example, with a null name and a default of "X", the name becomes "X", it is
		// registered, and the lock is taken.
		boolean useSemaphoreLock = !wrapped.actionContext.isSrcBindedAction(); // useSemaphoreLock map to srcBind==null
		if(useSemaphoreLock && (semaphoreLockName==null || semaphoreLockName.isEmpty())){
			useSemaphoreLock = false;
			if(wrapped instanceof IAutomaticSemaphore){
				String s = ((IAutomaticSemaphore)wrapped).getDefaultSemaphoreName();
				if(s!=null && !s.isEmpty()){
					semaphoreLockName = s;
					useSemaphoreLock = true;
					engineContext.getActionSynchronizer().registerLock(semaphoreLockName);
				}
			}
		}

		try {
			// The lock is held across prepare, execute and finalize, and is released in the outer
			// finally.
			if(useSemaphoreLock)
				engineContext.getActionSynchronizer().aquireLock(semaphoreLockName);
			try {
				// ret is still 0 here, so the status is reset to 0 before the action prepares.
				actionStatus = ret;
				// Any non-zero result skips execution entirely and is returned unchanged.
				ret = wrapped.prepareExecuteCode();
				if(ret == 0)
				{
						
					Exception e1 = null;
					// Empty or null code text is an error unless the action allows null code.
					if ((wrapped.actionTxtCode == null || wrapped.actionTxtCode.equals("")) && !wrapped.bNullCodeAllowed) {
						actionStatus = -1;
						ret = -1;
						throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.1")); //$NON-NLS-1$
					} else {
						// If the target bind cannot be obtained, a message is written and ret
						// becomes -1. The action then does not run, finalizeExecuteCode is still
						// called with false, and -1 is returned without an exception.
						if (wrapped.isBindedAction()) {
							try {
								Global.dLog.write(wrapped.sessionName,
										"ActionCodeTypeI=>executeCode",
										wrapped.actionName + Messages.getString("ActionCodeExecutor.2"),
										3,
										wrapped.actionLevel,
										"DEBUG");
								aBind = (ActionBindI) wrapped.actionContext.getTrgBind(wrapped.actionName);
								Global.dLog.write(wrapped.sessionName,
										"ActionCodeTypeI=>executeCode",
										wrapped.actionName + Messages.getString("ActionCodeExecutor.3"),
										3,
										wrapped.actionLevel,
										"DEBUG");
							}
							catch (Exception e) {
								this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ActionCodeExecutor.4") + e.getMessage(), "String", false); 	//$NON-NLS-1$
								ret = -1;
							}
	
							if(ret == 0) {
								
								// Direct binds run once per source row. Any other bind type runs
								// the simple code a single time.
								if (aBind.bindType.equals("DirectBind") || aBind.bindType.equals("DirectMemoryBind")) {
									ret = executeBindedCode(aBind);
								} else {
									wrapped.prepareSimpleExecuteCode();
									try {
										// The exception is held in e1 so that
										// finalizeSimpleExecuteCode and finalizeExecuteCode both
										// run before it is thrown again.
										wrapped.executeSimpleCode();
									} catch (Exception e) {
										e1 = e;
									}
									finally {
										wrapped.finalizeSimpleExecuteCode();
									}
								}
							}
						}
						else
						{
							wrapped.prepareSimpleExecuteCode();
							try {
								wrapped.executeSimpleCode();
							} catch (Exception e) {
								e1 = e;
							}
							finally {
								wrapped.finalizeSimpleExecuteCode();
							}
						}
						// Tells the action whether execution failed, so it can clean up before the
						// exception reaches the handlers below.
						wrapped.finalizeExecuteCode(e1!=null);
						if(e1!=null)
							throw e1;
					}
				}
			} catch (NoSuchMethodError e) {
				actionStatus = -1;
				ret = -1;
				this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
							Messages.getString("ActionCodeExecutor.5") + e.getMessage(), "String", false); 	//$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.6"), e); //$NON-NLS-1$
			} catch (NoClassDefFoundError e) {
				actionStatus = -1;
				ret = -1;
				this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
							Messages.getString("ActionCodeExecutor.7") + e.getMessage(), "String", false); 	//$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.8"), e); //$NON-NLS-1$
			} catch (Exception e) {
				
				actionStatus = -1;
				ret = -1;
				this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ActionCodeExecutor.9") + e.getMessage(), "String", false); 	//$NON-NLS-1$
				// EngineExceptionI is rethrown unchanged, which keeps the cause chain that
				// searchRealException walks.
				if (e instanceof EngineExceptionI)
					throw e;
				else
					throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.10"), e); //$NON-NLS-1$
			}
		} catch (EngineExceptionI e) {
			actionStatus = -1;
			ret = -1;
			// The root cause is what gets reported. Chained SQL exceptions are then written as
			// numbered stack-trace variables.
			Throwable realCause = e.searchRealException();
			// A message written earlier at a more precise point is kept; this one is added only if
			// none exists yet.
			if(!engineContext.existsVariable(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName()))
				this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
					Messages.getString("ActionCodeExecutor.11") + realCause.getMessage(), "String", false); 	//$NON-NLS-1$
			writeNextExcepion(realCause, 1);
			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_STACK_TRACE.getName(),
					EngineExceptionI.getStackTraceString(realCause), "String", false); 	//$NON-NLS-1$
		} catch (Exception e) {
			// Restores the interrupt flag so code further up can still see it.
			if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			actionStatus = -1;
			ret = -1;
			if(!engineContext.existsVariable(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName())) {
				// An action that was asked to stop gets a different message from one that failed
				// on its own.
				if (wrapped.getStoppingAction())
					this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
												Messages.getString("ActionCodeExecutor.12") + e.getMessage(), "String", false); 	//$NON-NLS-1$
				else
					this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
							Messages.getString("ActionCodeExecutor.13") + e.getMessage(), "String", false); 	//$NON-NLS-1$
				}
			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_STACK_TRACE.getName(),
					EngineExceptionI.getStackTraceString(e), "String", false); 	//$NON-NLS-1$
		} finally {
			if(useSemaphoreLock)
				engineContext.getActionSynchronizer().releaseLock(semaphoreLockName);
		}
		// A result of 1 while stopping clears the stop request on both the context and the action.
		if ((ret == 1) && wrapped.getStoppingAction()) {

			wrapped.actionContext.setCanBeStopped(false);
			wrapped.setStoppingAction(false);
		}
		
		// Only the reference is cleared here; the connection is not closed.
		wrapped.jdbcConnection = null;
		
		return ret;
	}

	@Override
	public int getStatus() {
		return actionStatus;
	}
	@Override
	public String getName() {
		return wrapped.getName();
	}

	@Override
	public void stopAction() {
		// Interrupts the thread that calls this method, which is not necessarily the thread
		// running the action.
		wrapped.setStoppingAction(true);
		Thread.currentThread().interrupt();
	}

	@Override
	public void stopAction(Thread th){
		wrapped.stopAction(th);
	}

	@Override
	public void run() {
		// The status is stored before the context is notified, so anything woken by notifyAction
		// sees the final value.
		actionStatus = executeCode();
		Global.dLog.write(wrapped.sessionName,
				"ActionCodeTypeI=>run",
				wrapped.actionName + Messages.getString("ActionCodeExecutor.14"),
				3,
				wrapped.actionLevel,
				"DEBUG");
		wrapped.actionContext.notifyAction();
	}

	@Override
	public Thread runAction() {
		Global.dLog.write(wrapped.sessionName,
				"ActionCodeTypeI=>runAction",
				wrapped.actionName + Messages.getString("ActionCodeExecutor.15"),
				3,
				wrapped.actionLevel,
				"DEBUG");
		Thread th = new Thread(this);
		th.setContextClassLoader(wrapped.getClass().getClassLoader());
		return th;
	}
	
	/**
	 * Add Variable in the context; the part of vPath before the last "/" is used as the action name
	 * @param vPath Full Path contains action name (like "#ACTIONNAME/foo")
	 * @param pValue Value of variableName
	 * @param pType Type of variable (must be one of available types)
	 * @param pRealTimeReport whether the variable is reported in real time
	 * @return the added variable
	 * @deprecated consider using EngineContextI.addVariable
	 */
	@Deprecated
	public IVariable addVariableWithULog(String vPath, String pValue, String pType, boolean pRealTimeReport)
	{
		// For example, "#ACT/RET" gives the action "#ACT" and the name "RET". With no slash, index
		// is -1, the action is null and the name is the whole path.
		int index = vPath.lastIndexOf("/");
		String actName = null;
		if(index>-1)
			actName =  vPath.substring(0,index);
		String vName = vPath.substring(index+1);
		
		return engineContext.addVariable(vName, actName , pValue, pType, pRealTimeReport, false);
	}

	/**
	 * Follows the SQLException next-exception chain from depth 1 up to depth 9. Each step writes a
	 * variable suffixed with the depth padded to two digits, such as 01 and 02, then recurses
	 * while another next exception exists.
	 */
	private void writeNextExcepion(Throwable realCause, int deep)
	{
		if(deep>9)
			return;
		//Handle chained exception
		if(realCause instanceof SQLException && ((SQLException)realCause).getNextException()!=null){
			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_STACK_TRACE_NEXT_.getName() + ActionCodeTypeI.lpad( String.valueOf(deep), 2, "0") ,
					EngineExceptionI.getStackTraceString(((SQLException)realCause).getNextException()), "String", false);
			writeNextExcepion(((SQLException)realCause).getNextException(), deep+1);
		}
	}

	/**
	 * Written by executeCode and run, read by getStatus.
	 */
	protected int		actionStatus = 0;

	/**
	 * Resets the counters first. Fetch starts at -1, which stays visible if the loop is never
	 * reached.
	 */
	public int executeDirectBindedCode(ActionBindI aBind) throws EngineExceptionI{
		
		int						ret = 0;

		numBindedReadRecord = 0;
		numBindedFetchRecord = -1;
		
		NotFetchedResultSetBindI rsb = null;
		try {
	
			// Busy-wait until the bind is active or the action is being stopped
			while(!aBind.isBindActif()&& !wrapped.getStoppingAction());
			// Stops if either this action or the bind itself is stopping.
			if (wrapped.getStoppingAction() || aBind.bindStopping) {
				ret = -1;
				Global.dLog.write(wrapped.sessionName,
						"ActionCodeTypeI=>executeDirectBindedCode",
						wrapped.actionName + Messages.getString("ActionCodeExecutor.16"),
						1,
						wrapped.actionLevel,
						"ERROR");
				throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.17"));
			}

			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.18"),
					2,
					wrapped.actionLevel,
					"DEBUG");
			// Le bind est identifie alors je lance la boucle de bind
			rsb = (NotFetchedResultSetBindI) aBind.getBindedObject();

			if(rsb!= null) {
				Global.dLog.write(wrapped.sessionName,
						"ActionCodeTypeI=>executeDirectBindedCode",
						wrapped.actionName + " - run - " +Messages.getString("ActionCodeExecutor.19"),
						3,
						wrapped.actionLevel,
						"INFO");
			}
			else {
				Global.dLog.write(wrapped.sessionName,
						"ActionCodeTypeI=>executeDirectBindedCode",
						wrapped.actionName + " - run - " +Messages.getString("ActionCodeExecutor.20"),
						3,
						wrapped.actionLevel,
						"INFO");
			}
			
			/*
			 * Recuperaton de la taille du bloc de data pour une action bindee.
			 */
			try {
				// Any failure reading the parameter, including a missing or non-numeric value,
				// falls back to the default fetch size.
				wrapped.sqlBindingFetchSize = rsb.getIntegerParameter("SQL_FETCH_SIZE");	
			}
			catch (Exception e) {
				wrapped.sqlBindingFetchSize = Global.DEFAULT_FETCH_SIZE;
			}
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.21")+ wrapped.sqlBindingFetchSize.toString(),
					3,
					wrapped.actionLevel,
					"INFO");

			String selectTxtCode = rsb.getStringParameter("SELECT_TXT_CODE");
			// Only turns the flag on. A value other than "true" leaves any earlier setting as it
			// was.
			String tmp = rsb.getStringParameter("GET_DATE_AS_TIMESTAMP");
			if(tmp!=null && tmp.equals("true"))
				wrapped.getDateAsTimestamp = true;

			
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.22")+ selectTxtCode,
					3,
					wrapped.actionLevel,
					"INFO");
		
			// The result set is opened under this action's id, and the finally block closes it
			// with the same id.
			wrapped.currentRSet = rsb.initResultSet(wrapped.getActionContext().getActionId());

			ResultSetMetaData sourceRSMD = wrapped.currentRSet.getMetaData();
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.23"),
					3,
					wrapped.actionLevel,
					"INFO");
			
			// A non-zero result skips the loop and is returned.
			ret = wrapped.prepareDirectBindedFetch(wrapped.currentRSet);
		
			if(ret == 0)
			{
				ActionGraphLinkI	agl = null;
				boolean 			ok=true;
				numBindedFetchRecord = 0;
				while( (ret == 0) && ok) {
					// When next() returns false the current pass still checks for an interrupt,
					// and then the loop exits.
					if (!wrapped.currentRSet.next())
						ok=false;

					/*
					 * Test de l'état d'interruption du thread afin de pourvoir
					 * l'interompre en mode binde
					 */
					if (Thread.interrupted()) {
						Global.dLog.write(wrapped.sessionName,
								"ActionCodeTypeI=>executeDirectBindedCode",
								wrapped.actionName + Messages.getString("ActionCodeExecutor.24"),
								3,
								wrapped.actionLevel,
								"DEBUG");
						throw new InterruptedException(Messages.getString("ActionCodeExecutor.25"));
					}

					if (ok) {
						// Every row read is counted here, but numBindedFetchRecord counts only
						// rows that pass the condition. With 5 rows and 2 passing, read is 5 and
						// fetch is 2.
						numBindedReadRecord++;
						wrapped.actionContext.setCurrentBindIteration(numBindedReadRecord);
	
						// Looks the link up while holding the shared conditions map's monitor. Any
						// lookup failure counts as having no condition.
						synchronized (aBind.lstConditions) {
							try {
								agl = aBind.lstConditions.get(wrapped.actionName);
							} catch (Exception e) {
								agl = null;
							}
						} // synchronized - agl
	
						/*
						 * Test sur la condition
						 */
						boolean condition = true;
						// With a link, bound expressions in the condition are replaced with the
						// current row's values. The script then runs in the father context if one
						// exists, and otherwise in this action's context.
						if (agl != null) {
							condition = false;
							Global.dLog.write(wrapped.sessionName,
									"ActionCodeTypeI=>executeDirectBindedCode",
									wrapped.actionName + Messages.getString("ActionCodeExecutor.26"),
									6,
									wrapped.actionLevel,
									"DEBUG");
							// Remplacement des expressions bindees dans la condition
							String newCondition = "";
							ScriptManagerI scriptManager = new ScriptManagerI();
							newCondition = BindExpressionReplacer.replaceBindedExpressions(wrapped.currentRSet, agl.sCondition.sScript, wrapped.objectStartDelimiter, wrapped.objectEndDelimiter,wrapped);
							
							try {
								// The evaluated condition object is stored back on the link, and
								// its bValue decides this row.
								agl.sCondition = scriptManager.testBindedConditionScript(
										!wrapped.actionContext.hasFather() ? wrapped.actionContext : wrapped.actionContext.getFatherContext(),
										agl.sCondition, newCondition);
							} catch (EngineExceptionI e) {
								// If scripting errors are not allowed, the error aborts the loop.
								// If they are allowed, the row is skipped as though its condition
								// were false.
								if(!wrapped.actionContext.getAllowsScriptingErrors()) {
									this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
											Messages.getString("ActionCodeExecutor.27") + e.getMessage(), "String", false); 	//$NON-NLS-1$
									throw new EngineExceptionI(e);
								}
								else {
									agl.sCondition.bValue = false;
								}
							}
							condition = agl.sCondition.bValue;
						}
	
						/*
						 * Condition validée
						 */
						if (condition) {
							numBindedFetchRecord++;
							// Publishes the count of rows that passed the condition, since
							// getNumBindedReadRecord returns the fetch counter.
							actionCode.getVariablePublisher().publishVariable(VariableType.CORE_BIND_ITERATIONS.getName(), getNumBindedReadRecord(), VariableType.CORE_BIND_ITERATIONS.getType(), false, false);
							try {
								
								// A non-zero result ends the loop after this row.
								ret = wrapped.executeDirectBindedFetch(numBindedReadRecord, wrapped.currentRSet, sourceRSMD);
								
							} catch (Exception e) {
								// Only the first exception is kept. With stop-on-error it is
								// thrown at once; otherwise later rows still run and it is thrown
								// after the loop.
								if(exception == null)
									exception = e;
								if(wrapped.actionContext.isStopBindOnError())
									throw exception;
							}
						}
					}
				}
				if(exception != null)
					throw exception;
			}
		} catch (SQLException e) {
			// Each catch below writes a message, sets ret to -1, calls the bad-fetch finalizer
			// unless the error is tolerated, and rethrows as EngineExceptionI.
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.28") + e.getMessage(),
					1,
					wrapped.actionLevel,
					"ERROR");

			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ActionCodeExecutor.29") + e.getMessage(), "String", false); 	//$NON-NLS-1$
			ret = -1;
			if(!wrapped.actionContext.getToleratedError())
				wrapped.finalizeBadDirectBindedFetch();
			throw new EngineExceptionI(e);
		} catch (EngineExceptionI e) {
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.30") + e.getMessage(),
					1,
					wrapped.actionLevel,
					"ERROR");
			if(!engineContext.existsVariable(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName()))
				this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
					e.getMessage(), "String", false); 	//$NON-NLS-1$
			ret = -1;
			if(!wrapped.actionContext.getToleratedError())
				wrapped.finalizeBadDirectBindedFetch();
			// Adds detail to the exception using the number of rows fetched so far.
			wrapped.addInfoOnSqlException(e, numBindedFetchRecord);
			throw e;
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, since Thread.interrupted cleared it before the throw.
			Thread.currentThread().interrupt();
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.31") + e.getMessage(),
					1,
					wrapped.actionLevel,
					"ERROR");
			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ActionCodeExecutor.32") + e.getMessage(), "String", false); 	//$NON-NLS-1$
			ret = -1;
			if(!wrapped.actionContext.getToleratedError())
				wrapped.finalizeBadDirectBindedFetch();
			throw new EngineExceptionI(e);
		} catch (Exception e) {
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeDirectBindedCode",
					wrapped.actionName + Messages.getString("ActionCodeExecutor.33") + e.getMessage(),
					1,
					wrapped.actionLevel,
					"ERROR");
			this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
								Messages.getString("ActionCodeExecutor.34") + e.getMessage(), "String", false); 	//$NON-NLS-1$
			ret = -1;
			if(!wrapped.actionContext.getToleratedError())
				wrapped.finalizeBadDirectBindedFetch();
			throw new EngineExceptionI(e);
		} finally {
			// Runs on every path: it finalizes with the read count and releases this action's use
			// of the bind. A failure to close is only logged, so it cannot hide the first
			// exception.
			finallyBinded(numBindedReadRecord, aBind, ret==0);
			if(rsb != null)
				try {
					rsb.closeResultSet(wrapped.getActionContext().getActionId());
				} catch (SQLException e) {
					logger.warn("Error closing resultset", e);
				}
		}

		return ret;
	}
	
	/**
	 * Decrements this action's consumption count on the bind by one after the action finalizes its
	 * fetch.
	 */
	private void finallyBinded(int numRecord, ActionBindI aBind, boolean runInSuccess) throws EngineExceptionI {
		wrapped.finalizeDirectBindedFetch(numRecord);
		aBind.modifyConsummation(wrapped.actionName, -1);
	}

	/**
	 * Only direct bind types do anything. Any other type returns 0 without running code.
	 */
	public int executeBindedCode(ActionBindI aBind) throws EngineExceptionI{
		int	ret = 0;
		
		if (aBind.bindType.equals("DirectBind") || aBind.bindType.equals("DirectMemoryBind")) {
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>executeBindedCode",
					wrapped.actionName + " : DIRECT BIND",
					3,
					wrapped.actionLevel,
					"DEBUG");
			
			ret = executeDirectBindedCode(aBind);
		}
		return ret;
	}


	// Should be private
	int numBindedFetchRecord = -1;
	int numBindedReadRecord;
	@Override
	public int getNumBindedReadRecord() {
		return numBindedFetchRecord;
	}

	/**
	 * Resolves the connection name, reads the manager's JDBC options, then gets a connection. The
	 * datasource is created on first use. Names: AUTOCOMMIT or AUTONOMOUS with id 42 gives
	 * "DB.POOLED.42", transaction "T1" gives "DB.T1", and otherwise the name is "DB".
	 */
	public Connection setConnection(String pConnName,String  pTransactionName, String pTransType) throws EngineExceptionI 
	{
		Connection retJDBCConnection = null;
		Global.dLog.write(wrapped.sessionName,
				"ActionCodeTypeI=>setConnection",
				wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.35") + pConnName, //$NON-NLS-1$
				1,
				wrapped.actionLevel,
				"INFO");
		retJDBCConnection = null;
		ConnectionManagerI connManager;
		
		try{
			if (pTransType.equals("AUTOCOMMIT") || pTransType.equals("AUTONOMOUS"))
				wrapped.finalConnectionName = pConnName+".POOLED."+wrapped.actionContext.getActionId();
			else if(!pTransactionName.equals(""))
				wrapped.finalConnectionName = pConnName + "."+pTransactionName;
			else
				wrapped.finalConnectionName = pConnName;
			
		// retJDBCConnection was just set to null, so this block runs every time.
		if (retJDBCConnection == null) {
			Global.dLog.write(wrapped.sessionName,
					"ActionCodeTypeI=>setConnection",
					wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.36") + wrapped.finalConnectionName, //$NON-NLS-1$
					1,
					wrapped.actionLevel,
					"INFO");

			
			// The context-wide lock makes checking for and creating the runtime datasource a
			// single step. It is released before the connection itself is fetched, and the finally
			// block unlocks only if this thread still holds it.
			ReentrantLock lockObject = wrapped.engineContext.getConnectionlock();
			lockObject.lock();
			
			try {
				if(!wrapped.actionContext.existsConnectionManager(pConnName) ){

					Global.dLog.write(wrapped.sessionName,
							"ActionCodeTypeI=>setConnection",
							wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.37") + wrapped.finalConnectionName,
							0,
							wrapped.actionLevel,
							"ERROR");
					
					this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
									Messages.getString("ActionCodeExecutor.38") + pConnName, "String", false); 	//$NON-NLS-1$
					throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.39") + pConnName); //$NON-NLS-1$
				}
				connManager = wrapped.actionContext.getConnectionManager(pConnName);
					
				// With a null manager nothing is fetched. The code below then records a failure
				// message, uses the default delimiters and uses autocommit mode 1.
				if(connManager == null) {
					Global.getLogger().info(Messages.getString("ActionCodeExecutor.40")); //$NON-NLS-1$
				}
				else
				{
					
					String sTempParameter = null;

					// Each option is applied only when the manager defines it. Otherwise the
					// action keeps the value it already had.
					sTempParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.BIND.MANAGE_SET_DATE_AS_TIMESTAMP");
					if (sTempParameter != null) {
						wrapped.setDateAsTimestamp = Boolean.parseBoolean(sTempParameter);
					}
					
					sTempParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.BIND.MANAGE_GET_DATE_AS_TIMESTAMP");
					if (sTempParameter != null) {
						wrapped.getDateAsTimestamp = Boolean.parseBoolean(sTempParameter);
					}					

					sTempParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.BIND.MANAGE_SET_NSTRING_AS_STRING");
					if (sTempParameter != null) {
						wrapped.setNVarcharAsVarchar = Boolean.parseBoolean(sTempParameter);
					}	

					sTempParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.BIND.DISABLE_IMPLICIT_CONVERSION");
					if (sTempParameter != null) {
						wrapped.disableImplicitConversion = Boolean.parseBoolean(sTempParameter);
					}
					
					sTempParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.FETCH_SIZE");
					if (sTempParameter != null) {
						try {
							// A value that is not a number sets the size to -1, and the batch size
							// below works the same way.
							wrapped.sqlServerFetchSize = Integer.parseInt(sTempParameter);
						}
						catch (Exception e) {
							wrapped.sqlServerFetchSize = -1;
						}
					}
					
					String sBatchParameter = connManager.getConnectionParameter(wrapped.actionContext, "JDBC.BATCH_SIZE");
					if (sBatchParameter != null) {
						try {
							wrapped.sqlServerBatchSize = Integer.parseInt(sBatchParameter);
						}
						catch (Exception e) {
							wrapped.sqlServerBatchSize = -1;
						}
					}					
					
					//----------------------- Recuperer la Connection ------------------------//
	
					if (!connManager.hasRuntimeDataSource()) {
						
						Global.dLog.write(wrapped.sessionName,
								"JdbcActionCode=>setConnection",
								wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.41") + wrapped.finalConnectionName,
								2,
								wrapped.actionLevel,
								"DEBUG");
						
						try {
							// The first caller builds the datasource, stores it on the manager and
							// registers the transaction. The manager's unlockAll runs whether this
							// succeeds or fails.
							RuntimeDatasource<Connection> dataSource = wrapped.actionContext.createJdbcContainer(connManager);
							
							connManager.setRuntimeDataSource(dataSource);
							
							if(pTransactionName!=null && !pTransactionName.isEmpty())
								connManager.addTransaction(pTransactionName);
							
							lockObject.unlock();
							
							Global.dLog.write(wrapped.sessionName,
									"JdbcActionCode=>setConnection",
									wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.42") + wrapped.finalConnectionName,
									2,
									wrapped.actionLevel,
									"DEBUG");
							
							retJDBCConnection = getJDBCConnection(dataSource);
							
							connManager.unlockAll();
							
						} catch (Exception e) {
							connManager.unlockAll();
							if (e instanceof EngineExceptionI)
								throw e;
							else
								throw new EngineExceptionI(e);
						}
					}
					else {
						// Later callers reuse the stored datasource. A manager that claims to have
						// one but returns null is an error.
						RuntimeDatasource<Connection> dataSource = connManager.getRuntimeDataSource();
						if(dataSource==null) {
							throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.43"));
						}
						Global.dLog.write(wrapped.sessionName,
								"JdbcActionCode=>setConnection",
								wrapped.actionName + " : " + Messages.getString("ActionCodeExecutor.45") + wrapped.finalConnectionName,
								2,
								wrapped.actionLevel,
								"DEBUG");
						lockObject.unlock();
						
						retJDBCConnection = getJDBCConnection(dataSource);
					}
				}	
			} finally {
				if(lockObject.isHeldByCurrentThread() && lockObject.isLocked())
					lockObject.unlock();
			}
			if (retJDBCConnection == null) {
					this.addVariableWithULog(Global.VAR_PREFIXE + wrapped.actionName + "/" + VariableType.CORE_RET_MESS.getName(),
									Messages.getString("ActionCodeExecutor.46") + pConnName, "String", false); 	//$NON-NLS-1$
			}

			try {
				// Both identifier delimiters default to a double quote when the parameter is
				// absent or the lookup fails.
				wrapped.objectStartDelimiter = connManager!=null?connManager.getConnectionParameter(wrapped.actionContext, "TECH.OBJECT_START_DELIMITER"):null;
				if (wrapped.objectStartDelimiter == null)
					wrapped.objectStartDelimiter = "\"";	//$NON-NLS-1$
			}
						
			catch (EngineExceptionI e) {
				wrapped.objectStartDelimiter = "\"";
			}
			try {
				wrapped.objectEndDelimiter = connManager!=null?connManager.getConnectionParameter(wrapped.actionContext, "TECH.OBJECT_END_DELIMITER"):null;
				if (wrapped.objectEndDelimiter == null)
					wrapped.objectEndDelimiter = "\"";  										//$NON-NLS-1$
			}
			catch (EngineExceptionI e) {
				wrapped.objectEndDelimiter = "\"";
			}	
			
			String lAutocommitModeOnRead = connManager!=null?connManager.getConnectionParameter(wrapped.actionContext, "JDBC.READ_AUTOCOMMIT_MODE"):null;

			// Absent or "autocommitDelegatedToConnection" gives 1, and
			// "autocommitPerformedByRuntime" gives 2. Any other value throws.
			if(lAutocommitModeOnRead == null || lAutocommitModeOnRead.equals("autocommitDelegatedToConnection"))
				wrapped.sqlReadAutocommitMode = 1;
			else if(lAutocommitModeOnRead!=null && lAutocommitModeOnRead.equals("autocommitPerformedByRuntime"))
				wrapped.sqlReadAutocommitMode = 2;
			else
				throw new EngineExceptionI("JDBC.READ_AUTOCOMMIT_MODE value is not correct: \""+lAutocommitModeOnRead+"\"");
		}
			
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
		// Isolation is applied only when a connection was obtained and a level other than -1 is
		// configured.
		if(retJDBCConnection != null && wrapped.sqlTransactionIsolation != -1) {
			try {
				retJDBCConnection.setTransactionIsolation(wrapped.sqlTransactionIsolation);
			} catch (SQLException e) {
				
				throw new EngineExceptionI(Messages.getString("ActionCodeExecutor.47")+pConnName+"'", e);  //$NON-NLS-1$
			} 
		}
		
		return retJDBCConnection;
	}
	
	private Connection getJDBCConnection(RuntimeDatasource<Connection> dataSource) throws EngineExceptionI {
		try {
			// Looks up by finalConnectionName, so setConnection must have set it first.
			return  dataSource.getConnection(wrapped.finalConnectionName).getUnderlyingConnection();
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
	}
	
	/**
	 * Closes the connection named by finalConnectionName from the latest setConnection, passing
	 * pCommitTrans to close. Nothing happens when the manager has no datasource.
	 */
	public void closeConnection(String pConnectionName, String pTransName, String pTransType, boolean pCommitTrans) throws EngineExceptionI {
		try {
			ConnectionManagerI connManager = wrapped.actionContext.getConnectionManager(pConnectionName);
			RuntimeDatasource<Connection> dataSource = connManager.getRuntimeDataSource();
			if(dataSource!=null)
				dataSource.getConnection(wrapped.finalConnectionName).close(pCommitTrans);
		} catch (EngineExceptionI e) {
			logger.warn(e);
			throw e;
		}
	}

	/**
	 * Uses a new script manager for each call.
	 */
	public String executeSubstitutionScript(IActionContext act, String sTxt, String testType) throws EngineExceptionI {
		ScriptManagerI sManager = new ScriptManagerI();
		
		return  sManager.executeSubstitutionScript(act,sTxt, testType);
	}
	
	public IVariable getAbsoluteVariable(String path)
	{
		return engineContext.getAbsolutVariable(path);
	}
	
	/**
	 * Returns this action's variables whose short name fully matches regexp (all of them when
	 * regexp is null). Each value is read from the result set by its type, compared without case,
	 * and types other than string, integer or boolean are skipped.
	 */
	public Map<String, Object> getAllBindedParameter(ResultSet rSet, String regexp) throws EngineExceptionI, SQLException {
		Map<String, Variable> all = engineContext.getAllActionVariables(Global.VAR_PREFIXE+wrapped.actionName);
		Map<String, Object> ret = new HashMap<String, Object>();
		for (Variable var : all.values()) {
			if(regexp!=null && !var.getShortName().matches(regexp))
				continue;
			if(var.getType().toLowerCase().equals("string"))
				ret.put(var.getShortName(), wrapped.getStringBindedParameter(rSet, var));
			else if(var.getType().toLowerCase().equals("integer"))
				ret.put(var.getShortName(), wrapped.getIntegerBindedParameter(rSet, var));
			else if(var.getType().toLowerCase().equals("boolean"))
				ret.put(var.getShortName(), wrapped.getBooleanBindedParameter(rSet, var));
		}
		return ret;
	}
	
	public void write(String sess, String ObjectMethod, String sMessage, int lLevel, int lIndent, String sMode)
	{
		// ObjectMethod is not passed to the log, so both write methods log the same way.
		Global.dLog.write(sess, sMessage, lLevel, lIndent, sMode);
	}


	/**
	 * A logger separate from the class's general logger, returned to action code through
	 * getActionCodeLogger.
	 */
	Logger actionCodeLogger = LogManager.getLogger(com.zenriza.engine.Global.comIndyEngineActionCodes);
	
	
	public Logger getActionCodeLogger() {
		return actionCodeLogger;
	}

	public void write(String sess, String sMessage, int lLevel, int lIndent, String sMode)
	{
		Global.dLog.write(sess, sMessage, lLevel, lIndent, sMode);
	}

	private ActionCode actionCode;

	
}
