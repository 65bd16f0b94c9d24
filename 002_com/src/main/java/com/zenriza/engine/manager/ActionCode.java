/*
 * Runs one code-type action. It loads the technology class through the module's class loader and,
 * when that class is certifiable, checks a checksum against the action's code. The code is then
 * expanded by variable substitution and two substitution-script passes before being handed to the
 * loaded object. runAction sets the state, builds the executor and keeps the thread the executor
 * starts. end maps the executor's status to a final state, reports errors or kills to the parent
 * action, stops bound actions on failure, and writes end variables and log entries.
 */
package com.zenriza.engine.manager;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.ActionBindI;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.zenriza.engine.resolver.manager.secure.ICertifiable;
import com.drarara.xdi.engine.common.DeliveryChecksumCertifier;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.engine.common.exceptions.OtherExceptionI;

import java.util.Iterator;

/**
 * <p>
 * Titre : <b>ActionCode.java</b><br>
 * </p>
 * 
 * <p>
 * Cette classe permet l'execution d'un code au travers de la classe de la
 * technologie de l'action.<br>
 * </p>
 */

public class ActionCode extends Action {
	/**
	 * actioncode to execute
	 */
	private IActionCodeI actionCode;
	/**
	 * Thread returned by the executor's runAction. stopAction passes it back to the executor, and
	 * reset and clear set it to null.
	 */
	private Thread myThread;

	public ActionCode(ActionStatic store, MainEngineI mainEngine) throws EngineExceptionI {
		super(store, mainEngine);
	}

	/**
	 * Besides the superclass notification, wakes the thread manager and passes it this action.
	 */
	public synchronized void notifyAction() {
		super.notifyAction();
		threadManager.notifyThreadManager(this);
	}

	/**
	 * A failure in the graph update is only logged, so the parent is still flagged as changed and
	 * the thread manager is still notified.
	 */
	public synchronized void notifyIsConnectedBindedAndRunning() {
		connectedBindedAndRunning = true;
		try {
			updateActionAndLinkGraph();
		} catch (EngineExceptionI e) {
			logger.warn("Error decrypting password", e);
		}
		this.getParentAction().setHasChange();
		super.notifyAction();
		threadManager.notifyThreadManager();
	}

	/**
	 * Holds the code text after the first substitution pass. It stays null when the code is
	 * encrypted or the pass gives nothing, and is cleared on re-execution and on clear.
	 */
	IVariable exectuedCode = null;
	
	/**
	 * Builds the executor for one run. Loading errors other than the class-loader service's own
	 * are rethrown as ClassNotFoundException naming the technology class. Returns null when the
	 * loaded object is not an ActionCodeTypeI.
	 */
	public IActionCodeI getActionCodeInstance()
			throws EngineExceptionI, ClassNotFoundException, InstantiationException,
			IllegalAccessException, ClassLoaderServiceProvider.ClassLoaderServiceException {
		// Nom de la classe Java interpretant
		String tech = ((ActionStaticCode) this.getActionStatic()).getActionTechnology();
		String moduleName = ((ActionStaticCode) this.getActionStatic()).getModule();
		Class actionClass;
		try {
			ClassLoader cl = ClassLoaderServiceProvider.instance().getClassLoader(moduleName,tech);
			actionClass = cl.loadClass(tech);
		} catch(ClassLoaderServiceProvider.ClassLoaderServiceException ex){;
			throw ex;
		} catch(Exception ex){
			throw new ClassNotFoundException(Messages.getString("ActionCode.0")
					+ tech + Messages.getString("ActionCode.1"), ex);
		}
		Object objectInstance;
		objectInstance = actionClass.newInstance();
		IActionCodeI actCode = null;

		String code = this.getActionTxtCode();

		if (actionClass != null && objectInstance instanceof ICertifiable) {
			// Certification is checked only when a CERTIFICATION_CHECKSUM local variable exists.
			// The checksum is compared with the code after every CR and LF is removed, so line
			// endings do not affect the result. A mismatch, or any error while validating, marks
			// the object uncertified and fails with the same message.
			IVariable certificationChecksum = getVariableGetter().getLocalVariable("CERTIFICATION_CHECKSUM");
			if (certificationChecksum != null) {
				String strippedCode = code.replace("\r", "").replace("\n", "");
				try {
					boolean isValidChecksum = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b).validateCertifiedCheckSum(certificationChecksum.getValue(), strippedCode);

					if (!isValidChecksum) {
						((ICertifiable) objectInstance).setCertified(false);
						throw new EngineExceptionI(Messages.getString("ActionCode.2"));
					} else {
						((ICertifiable) objectInstance).setCertified(true);
					}
				} catch (Exception e) {
					((ICertifiable) objectInstance).setCertified(false);
					throw new EngineExceptionI(Messages.getString("ActionCode.2"));
				}
			}
		}
		String finalTxtCode = null;
		if (code != null) {
			// Encrypted code is decrypted before any substitution. isEncrypted is false unless the
			// static definition is an ActionStaticCode.
			if (isEncrypted()) {
				try {
					code = Global.b("b.old", code, null);
				} catch (OtherExceptionI e1) {
					throw new EngineExceptionI(e1);
				}
			}
			// The text is expanded in three steps: variable expressions, then the substitution
			// script in mode e, then mode s if the e pass gave a non-empty result. An error of
			// type 7 is swallowed when the context allows scripting errors. In that case the e
			// pass leaves str null, so no executed-code variable is published and finalTxtCode
			// stays null.
			String tmpStr = Global.transformVariableExpression(getActionName(), this.getMainEngine().engineContext,
					code);
			String str = null;
			try {
				str = this.getActionContext().executeSubstitutionScript(tmpStr, "e");
			} catch (EngineExceptionI e) {
				// exception type 7 may be ignored when scripting errors are allowed
				if (
						!(e.exceptionType == 7 
						&&
						this.getActionContext().getAllowsScriptingErrors())
						) {
					throw e;
				}
			}
			if (str != null && !str.isEmpty()) {
				// Only plain code is published, so decrypted text never appears in the
				// executed-code variable.
				if (!isEncrypted()) {
					exectuedCode = getActionContext().getPublisher()
							.publishVariable(VariableType.CORE_ACTION_EXECUTED_TXT, str);
				}

				try {
					finalTxtCode = this.getActionContext().executeSubstitutionScript(str, "s");
				} catch (EngineExceptionI e) {
					// The e pass rethrows its EngineExceptionI as is, while this s pass wraps it
					// in a new one.
					if (!(e.exceptionType == 7
							&& this.getActionContext().getAllowsScriptingErrors())) {
						throw new EngineExceptionI(e);
					}
				}
			}
		} else {
			exectuedCode = null;
		}


		if (objectInstance instanceof ActionCodeTypeI) {

			ActionCodeTypeI act = ((ActionCodeTypeI) objectInstance);
			act.setContexts(this.getActionName(), this.getActionContext(), this.getMainEngine().engineContext);

			// A semaphore lock name, when set, goes through the same variable and mode-e
			// expansion. A tolerated type-7 error leaves the name as the variable-expanded text.
			String semaphoreLockName = ((ActionStaticCode)this.store).getSemaphoreLockName();
			if(semaphoreLockName != null) {
				String str = Global.transformVariableExpression(getActionName(), this.getMainEngine().engineContext,
						semaphoreLockName);
				try {
					str = this.getActionContext().executeSubstitutionScript(str, "e");
				} catch (EngineExceptionI e) {
					if (
							!(e.exceptionType == 7
									&&
									this.getActionContext().getAllowsScriptingErrors())
							) {
						throw new EngineExceptionI(e);
					}
				}
				semaphoreLockName = str;
			}
			// The executor is created before the code is defined on the technology object. The
			// defined code may be null when the text was empty or a tolerated substitution error
			// occurred.
			actCode = new ActionCodeExecutor(this, act, semaphoreLockName);

			act.defineActionCode(finalTxtCode);
			act.setEncrypted(isEncrypted());
			return actCode;
		}
		return null;
	}


	public void setExectuedCodeVariable(IVariable exectuedCode) {
		this.exectuedCode = exectuedCode;
	}

	public String getActionExecutedCode() {
		return exectuedCode!=null?exectuedCode.getValue():null;
	}

	/**
	 * Also resets every source bind and forgets the executed code, so the next run publishes it
	 * again.
	 */
	public void resetForReexecute() {
		super.resetForReexecute();
		for (IActionBind bind : this.getLstSrcBinds().values()) {
			bind.reset();
		}
		exectuedCode = null;
	}

	/**
	 * Applies only to bind-source actions. For each target bind, a bind that is still waiting is
	 * stopped as a whole. Otherwise each bound action that is active, stoppable and not already
	 * being killed is logged and stopped directly.
	 */
	void stopBindedAction() {
		if (getActionStatic().isSrcBindedAction()) {
			// arret brutal de l'action lie a l'action
			Iterator it = getLstTrgBinds().values().iterator();
			ActionBindI ab;
			while (it.hasNext()) {
				ab = (ActionBindI) it.next();
				Iterator it2 = ab.lstBindedActions.values().iterator();
				if (ab.bindWaiting) {
					ab.stopBind();
				} else {
					while (it2.hasNext()) {
						Action a = (Action) it2.next();
						if (a.isActive() && a.getCanBeStopped() && !a.isKilling()) {
							Global.dLog.write(getMainEngine().getSessionName(), "Action=>run",
									this.getActionName() + " : " + Messages.getString("ActionCode.3")
									+ a.getActionName() + " by srcBindedAction",
									2, this.getActionStatic().getActionLevel(), "DEBUG");
							a.stopAction();
						}
					}
				}
			}
		}
	}

	/**
	 * Releases bound actions by lowering each target bind's consumption by one under its key,
	 * instead of stopping them.
	 */
	public void stopBindedActionProperly() {
		if (getActionStatic().isSrcBindedAction()) {
			Iterator<String> it = getLstTrgBinds().keySet().iterator();
			String actionName;
			IActionBind ab;
			while (it.hasNext()) {
				actionName = (String) it.next();
				ab = (IActionBind) getLstTrgBinds().get(actionName);
				ab.modifyConsummation(actionName, -1);
			}

		}
	}

	/**
	 * Executor status 0 gives state 1. Any other status gives -2 if a stop was requested (state
	 * -3) and -1 otherwise. With no executor, the current state is returned unchanged.
	 */
	public int newStatus() {
		if (actionCode != null) {
			int retCode = actionCode.getStatus();
			if (retCode != 0) {
				if (this.getActionState() == -3) {
					return -2;
				} else {
					return -1;
				}
			} else {
				return 1;
			}
		}
		return this.getActionState();
	}

	/**
	 * Any exception from building the executor reaches the caller as an EngineExceptionI; other
	 * types are wrapped in one.
	 */
	public Thread runAction() throws EngineExceptionI {
		initStart();
		setIsRestartPoint(0);
		// uLog
		getMainEngine().uLog.addAction(this, getMainEngine().incrNumAction());
		if (getActionStatic().isSrcBindedAction()) {
			setActionState(4); // connected and waiting
		} else {
			setActionState(2); // connected and not waiting
		}
		try {
			actionCode = getActionCodeInstance();
		} catch (Exception e) {
			if (e instanceof EngineExceptionI) {
				throw (EngineExceptionI) e;
			} else {
				throw new EngineExceptionI(e);
			}
		}
		myThread = actionCode.runAction();
		return myThread;
	}

	protected void writeEndVariable() {

		super.writeEndVariable();
		// A bind iteration count of -1 means none was recorded, so the cumulative variable is
		// written only for other values.
		if (actionCode != null && actionCode.getNumBindedReadRecord() != -1) {
			getVariablePublisher().publishCumulativeVariable(VariableType.CORE_BIND_ITERATIONS.getName(),
					actionCode.getNumBindedReadRecord(), VariableType.CORE_BIND_ITERATIONS.getType(), false);

		}
	}

	public void stopAction() {

		// The state is set to -3 before the checks. Because of this, newStatus in end reports -2
		// for a nonzero executor status even when the action could not be stopped.
		this.setActionState(-3);
		if (this.getCanBeStopped()) {
			if (actionCode != null) {
				if (this.getCanBeStopped()) {
					Global.dLog.write(getMainEngine().getSessionName(), "Action=>stopAction",
							this.getActionName() + Messages.getString("ActionCode.4") + this.getActionName(), 4,
							this.getActionStatic().getActionLevel(), "ERROR");
					actionCode.stopAction(myThread);
				}
			}
		}
	}
	
	@Override
	public boolean isProcess() {
		return false;
	}

	public boolean hasFather() {
		return true;
	}

	public void reset() {
		myThread = null;
		super.reset();
	}

	public Thread getThread() {
		return this.myThread;
	}

	/**
	 * A state that is already -1 skips newStatus. In either failure path the error goes to the
	 * parent only when raiseErrorIfFailed is true, and bound actions are stopped. An exception
	 * here marks the action in error and registers it with the parent. The finally block still
	 * flags the parent, removes this action from its running list and finalises the log entry.
	 */
	public void end() throws EngineExceptionI {
	
		try {
			debug(Messages.getString("ActionCode.5"), null);

			connectedBindedAndRunning = false;
			connectedBindedAndRunning = false;
			int newState;
			if (getActionState() == -1) {
				if (raiseErrorIfFailed()) {
					getParentAction().setCauseErrorAction(this);
					getParentAction().addErrorAction(this);
				}
				stopBindedAction();
			} else {
				newState = newStatus();
				if (newState != 1) {
					if (newState == -2) {
						getParentAction().addKillAction(this);
					} else if (newState == -1) {
						if (raiseErrorIfFailed()) {
							getParentAction().setCauseErrorAction(this);
							getParentAction().addErrorAction(this);
						}
					}
					stopBindedAction();
				}
				setActionState(newState);
			}
			// The execution count grows only when the state reached counts as done.
			if (isDone()) {
				incrNbExecution();
			}
			writeEndVariable();
			updateActionAndLinkGraph();
			debug(Messages.getString("ActionCode.6"), null);
		} catch (Exception t) {
			setToError(Messages.getString("ActionCode.7"), t);
			writeEndVariable();
			this.getParentAction().addErrorAction(this);
			return;
	
		} finally {
			if (hasFather()) {
				this.getParentAction().setHasChange();
			}
			if (this.getParentAction() != null) {
				this.getParentAction().removeRunningAction(this);
			}
			CopyContextToULog();
			getMainEngine().uLog.finalizeAction(this, getMainEngine().incrNumAction());
		}
	}

	public boolean isEncrypted() {
		if (this.store instanceof ActionStaticCode) {
			return ((ActionStaticCode) this.store).isEncrypted();
		}
		return false;
	}
	
	/**
	 * Returns null when the static definition is not an ActionStaticCode. getActionCodeInstance
	 * then publishes no executed code and defines null code.
	 */
	public String getActionTxtCode(){
		if (this.store instanceof ActionStaticCode) {
			return ((ActionStaticCode) this.store).getActionTxtCode();
		}
		return null;
	}
	/**
	 * Drops the executor, the executed-code variable and the thread after the superclass clear. If
	 * the superclass throws, all three stay set.
	 */
	public void clear() throws Exception {
		super.clear();
		// liberation de l'actionCode
		actionCode = null;
		exectuedCode = null;
		myThread = null;
	}
}
