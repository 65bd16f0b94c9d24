/*
 * Declares the operations an engine action exposes. They cover its identity and names, state and
 * error message, start and end dates, execution and bind-iteration counters, restart and
 * KO-redirection flags, and parent or father contexts. They also cover variable lookup and
 * expression evaluation, child graph links, and running or stopping it. ActionBindI relies on the
 * name, session, execution count and static definition, and MinAction implements the state and
 * link parts.
 */
package com.zenriza.engine.main.action;

import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.core.manager.IActionContext;
import com.zenriza.engine.main.EngineContextI;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.statics.ActionStatic;
import com.zenriza.engine.manager.ActionProcess;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

public abstract interface IAction {
	/**
	 * MinAction returns true only when the action has a father, errors are not tolerated, and no
	 * child link is on KO or Any.
	 */
	public abstract boolean raiseErrorIfFailed();

	public abstract void setActionRuntimeName(String name);

	public abstract String getActionRuntimeName();

	public abstract void setCanBeStopped(boolean stopable);

	public abstract boolean getCanBeStopped();

	public abstract boolean getIsStoping();

	/**
	 * Read as a long, though setCurrentBindIteration takes an int.
	 */
	public abstract long getCurrentBindIteration();

	/* Récupération des informations de l'action avec ActionStatic */
	public abstract ActionStatic getActionStatic();

	public abstract String getActionName();

	public abstract String getActionId();

	public abstract int getActionState();

	public abstract String getActionErrorMsg();

	public abstract java.util.Date getEndDate();

	public abstract java.util.Date getBeginDate();

	public abstract String getFatherId();

	public abstract boolean hasFather();

	public abstract boolean hasActiveLink();

	public abstract void disableActiveLink();

	public abstract IActionContext getFatherContext();

	public abstract void setCurrentBindIteration(int numRecord);

	public abstract IActionContext getActionContext();

	public abstract boolean isActive();

	public abstract void setActionState(int state);

	public abstract void setIsRedirectedKO(boolean redKO);

	public abstract boolean hasRestartPoint();

	/**
	 * MinAction stores 1 for a simple restart and 2 for a forced one; hasRestartPoint is true for
	 * either.
	 */
	public abstract void setIsRestartPoint(int restPoint);

	public abstract boolean getBeginAction();

	public abstract EngineContextI getMainContext();

	public abstract boolean isProcess();

	public abstract Map<String, Variable> getActionLstVariables();

	public abstract Variable getActionVariable(String varName);

	public abstract void reset();

	public abstract boolean getIsRedirectedKO();

	public abstract void evaluateActionVariables() throws EngineExceptionI;

	public abstract ActionProcess getParentAction();

	/**
	 * ActionBindI passes this value as the first argument of each log write.
	 */
	public abstract String getSessionName();

	public abstract void setBeginDate(Date startDate);

	public abstract void setEndDate(Date finishDate);

	/**
	 * ActionBindI compares this count with the source action's count and with the static cycle
	 * count to decide whether a consumer has consumed.
	 */
	public abstract int getNbExecution();

	public abstract int getIteration();

	public abstract void setNbExecution(int numExecution);

	public abstract String evaluateExpression(String exp) throws EngineExceptionI;

	public abstract void CopyContextToULog() throws EngineExceptionI;

	public abstract void incrNbExecution();

	/**
	 * The Thread from runAction is the handle for the action's execution; stopAction and
	 * getIsStoping cover the stopping side.
	 */
	public abstract void stopAction();

	public abstract Thread runAction() throws EngineExceptionI;

	public abstract String getActionFatherId();

	/**
	 * In MinAction this wakes every thread waiting on the action object's monitor.
	 */
	public abstract void notifyAction();

	public abstract void createEngine();

	public abstract MainEngineI getMainEngine();

	public abstract void setBeginAction(boolean begAction) throws EngineExceptionI;

	/**
	 * Returned as a raw Enumeration; MinAction casts each element to ActionGraphLinkI.
	 */
	public abstract Enumeration getActionChildGraphLink();

	public abstract String getRuntimeShortName();


}
