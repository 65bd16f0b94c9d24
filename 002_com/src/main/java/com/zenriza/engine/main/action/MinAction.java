/*
 * Provides the shared state and helpers of an engine action, leaving link enumeration, execution
 * and the rest of IAction to subclasses. It keeps per-run fields such as state code, error
 * message, restart-point code, KO redirection, bind iteration and stoppability. Names and ids come
 * from the ActionStatic store, while context, session and variables are reached through the
 * MainEngineI given at construction. Action variables live in the engine context under the action
 * name plus "/" plus the variable name; removal adds Global.VAR_PREFIXE in front. After clear,
 * getMainEngine returns null, and the methods that reach the engine context or session need that
 * reference.
 */
package com.zenriza.engine.main.action;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.main.EngineContextI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class MinAction implements IAction {

	/**
	 * Static, non-final and shared by all actions; it is the enumeration of a new, empty
	 * Hashtable, so it has no elements.
	 */
	public static Enumeration EMPTY_ENUMERATION = new Hashtable().elements();

	/**
	 * With action name "A" and name "X", the removed key is Global.VAR_PREFIXE followed by "A/X".
	 */
	public void removeMemoryVariable(String name) {
		getMainEngine().engineContext.removeAbsolutVariable(Global.VAR_PREFIXE + getActionName() + "/" + name);
	}

	public void removeMemoryVariable(VariableType type) {
		removeMemoryVariable(type.getName());
	}

	/**
	 * The numbered stack-trace entries 01 to 09 are built by string concatenation, so they use the
	 * VariableType's toString() value, while the other calls go through getName().
	 */
	public void cleanMemoryVar() {
		removeMemoryVariable(VariableType.CORE_RET_MESS);
		removeMemoryVariable(VariableType.CORE_WARNING);
		removeMemoryVariable(VariableType.CORE_STACK_TRACE);
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "01");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "02");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "03");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "04");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "05");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "06");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "07");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "08");
		removeMemoryVariable(VariableType.CORE_STACK_TRACE_NEXT_ + "09");
		removeMemoryVariable(VariableType.CORE_RET_CODE);
	}

	public void clear() throws Exception {
		mainEngine = null;
	}

	private long currentBindIteration = 0;

	protected ActionStatic store;
	private int actionState = 0;
	private String actionErrorMsg = "";
	private int isRestartPoint = 0; /* 1 = restart simple | 2 = restart forcé */

	private boolean isRedirectedKO = false;
	private MainEngineI mainEngine = null;

	/**
	 * Only stoppability, bind iteration and the KO-redirection flag are reset; state, error
	 * message and restart-point code keep their values.
	 */
	@Override
	public void reset() {
		canBeStopped = false;
		currentBindIteration = 0;
		isRedirectedKO = false;
	}

	@Override
	public ActionStatic getActionStatic() {
		return store;
	}

	public MinAction(ActionStatic store, MainEngineI mainEngine) throws EngineExceptionI {

		this.mainEngine = mainEngine;
		this.store = store;
		actionErrorMsg = "";
	}

	@Override
	public void setIsRedirectedKO(boolean redKO) {
		isRedirectedKO = redKO;
	}

	@Override
	public boolean getIsRedirectedKO() {
		return isRedirectedKO;
	}

	/**
	 * True only for restart code 1 or 2; the default 0 and any other value give false.
	 */
	@Override
	public boolean hasRestartPoint() {
		if (hasForceRestartPoint() || hasStdRestartPoint()) {
			return true;
		}
		return false;
	}

	public boolean hasForceRestartPoint() {
		if (isRestartPoint == 2) {
			return true;
		}
		return false;
	}

	public boolean hasStdRestartPoint() {
		if (isRestartPoint == 1) {
			return true;
		}
		return false;
	}

	@Override
	public String getActionName() {
		return store.getActionName();
	}

	@Override
	public String getActionId() {
		return store.getActionId();
	}

	@Override
	public int getActionState() {
		return actionState;
	}

	/*Traitement des variables*/
	@Override
	public MainEngineI getMainEngine() {
		return mainEngine;
	}

	@Override
	public Variable getActionVariable(String varName) {
		Variable mVar = null;
		// Uses the key without Global.VAR_PREFIXE, unlike removeMemoryVariable.
		mVar = mainEngine.engineContext.getVariable(getActionName() + "/" + varName);
		return mVar;
	}

	@Override
	public void setIsRestartPoint(int restPoint) {
		isRestartPoint = restPoint;
	}

	@Override
	public void setActionState(int state) {
		actionState = state;
	}

	/**
	 * Object.clone throws CloneNotSupportedException unless the runtime class implements
	 * Cloneable; in that case a message is printed and null is returned. A successful copy is
	 * shallow, so the store, engine and date format are shared.
	 */
	@Override
	public Object clone() {
		Object cloned = null;
		try {
			cloned = super.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println(Messages.getString("MinAction.0")); //$NON-NLS-1$
		}
		return cloned;
	}

	// Permet de notifier un action
	@Override
	public synchronized void notifyAction() {
		notifyAll();
	}

	@Override
	public String getActionErrorMsg() {
		return actionErrorMsg;
	}

	@Override
	public long getCurrentBindIteration() {
		return currentBindIteration;
	}

	private boolean canBeStopped = false;

	@Override
	public void setCanBeStopped(boolean stopable) {
		canBeStopped = stopable;
	}

	@Override
	public void setCurrentBindIteration(int numRecord) {
		currentBindIteration = numRecord;
	}

	@Override
	public EngineContextI getMainContext() {
		return mainEngine.engineContext;
	}

	@Override
	public String getSessionName() {
		return mainEngine.getSessionName();
	}

	@Override
	public boolean getCanBeStopped() {
		return canBeStopped;
	}

	public void setActionErrorMess(String retMess) {
		actionErrorMsg = retMess;
	}

	/**
	 * Without a father, or when the static definition tolerates errors, the result is false.
	 * Otherwise the result is true only if no child link is on KO or Any; for example, two
	 * children with one KO link give false.
	 */
	@Override
	public boolean raiseErrorIfFailed() {
		int retValue = 0;
		//Si ne faut pas mettre en erreur en cas d'échec
		if (!hasFather() || getActionStatic().getToleratedError()) {
			return false;
		} else {
			boolean hasKO = false;
			//Regarde si dans les Graphlink il y a un ou+ sur KO ou Any
			ActionGraphLinkI agl = null;
			for (Enumeration children = getActionChildGraphLink(); children.hasMoreElements();) {
				agl = (ActionGraphLinkI) children.nextElement();
				if (agl.getLinkStatic().isAnyOrKo()) {
					hasKO = true;
				}
			}
			if (!hasKO) {
				return true;
			} else {
				return false;
			}
		}
	}

	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); //$NON-NLS-1$

	/**
	 * Sets state 0 on each child link that reports itself active; inactive links are left
	 * unchanged.
	 */
	@Override
	public void disableActiveLink() {
		Enumeration e = getActionChildGraphLink();
		ActionGraphLinkI link;
		while (e.hasMoreElements()) {
			link = (ActionGraphLinkI) e.nextElement();
			if (link.isActive())
				link.setState(0);
		}
	}

	/**
	 * Stops at the first active child link; with no child links it returns false.
	 */
	@Override
	public boolean hasActiveLink() {
		Enumeration e = getActionChildGraphLink();
		ActionGraphLinkI link;
		while (e.hasMoreElements()) {
			link = (ActionGraphLinkI) e.nextElement();
			if (link.isActive())
				return true;
		}
		return false;
	}

}
