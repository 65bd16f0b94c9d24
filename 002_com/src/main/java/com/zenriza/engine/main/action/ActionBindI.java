/*
 * Coordinates a source action with the actions bound to it, using this object's monitor for every
 * wait and notify. Consumers call isConsommable to block until records are available. The source
 * calls verifConsommation to mark the bind active, wake consumers and block until isAllConsummed
 * holds or bindKilling is set, then zero the counters. lstConsummations keeps one Int per bound
 * action name, filled by addBindedAction and updated through modifyConsummation, whose notifyAll
 * re-runs the waiters' checks. clear nulls the maps and references, while destroyBind only empties
 * the maps.
 */
package com.zenriza.engine.main.action;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.IActionBind;
import com.zenriza.engine.main.ActionGraphLinkI;
import com.zenriza.engine.objects.data.baseobjects.Int;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ActionBindI implements IActionBind {

	IAction sourceAction;
	Object bindedObject;
	/**
	 * Keyed by action name; holds the same keys as lstConsummations, since addBindedAction fills
	 * both.
	 */
	public HashMap lstBindedActions = new HashMap();
	/**
	 * One Int per bound action name; a value of -1 makes isAllConsummed count that consumer as
	 * done.
	 */
	public HashMap lstConsummations = new HashMap();
	public String bindName;
	public boolean bindFull;
	public boolean bindActif;
	public boolean bindWaiting = false;
	public boolean bindStopping = false;
	public boolean bindKilling = false;
	public int actualBindSize;
	public String bindType = "DirectBind";
	public Map<String, ActionGraphLinkI> lstConditions = Collections.synchronizedMap(new TreeMap<>());


	public IAction getSourceAction() {
		return sourceAction;
	}

	/**
	 * Returns the flags and size to their start values and zeroes the counters, but keeps the
	 * bound actions and conditions.
	 */
	@Override
	public void reset() {
		bindFull = false;
		bindActif = false;
		bindWaiting = false;
		actualBindSize = 0;
		bindStopping = false;
		bindKilling = false;
		resetConsummations();
	}

	public ActionBindI(IAction action, String type) {

		sourceAction = action;
		bindName = action.getActionName();
		bindType = type;

	}


	@Override
	public void clear() throws Exception {

		if (lstBindedActions != null) lstBindedActions.clear();
		lstBindedActions = null;
		if (lstConsummations != null) lstConsummations.clear();
		lstConsummations = null;
		if (lstConditions != null) lstConditions.clear();
		lstConditions = null;
		sourceAction = null;
		bindedObject = null;
		bindName = null;
		bindType = null;
	}

	@Override
	public void addBindedObject(Object obj) {
		bindedObject = obj;
	}

	@Override
	public HashMap getLstBindedActions() {
		return lstBindedActions;
	}

	public void addBindedAction(IAction action) {
		lstBindedActions.put(action.getActionName(), action);
		lstConsummations.put(action.getActionName(), new Int(0));
	}

	/**
	 * Sets bindActif as well as bindStopping so that threads blocked in isBindActif leave their
	 * wait.
	 */
	public synchronized void stopBind() {
		bindActif = true;
		bindStopping = true;
		notifyAll();
	}

	/**
	 * Blocks until bindActif is true, so it only ever returns true; bindWaiting is true while the
	 * thread waits. An interrupt restores the thread's interrupt flag before wrapping it in
	 * EngineExceptionI.
	 */
	public synchronized boolean isBindActif() throws EngineExceptionI {
		boolean ret = false;

		while (!ret) {
			if (!bindActif) {
				try {
					bindWaiting = true;
					wait();
					bindWaiting = false;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new EngineExceptionI(Messages.getString("ActionBindI.0"), e); //$NON-NLS-1$
				}
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns true once the bind is active and has more records than this reader has read, for
	 * example size 5 and read 3. It returns false when the bind is full and the reader has caught
	 * up, for example size 5 and read 5. Any other state logs and waits, then checks again.
	 */
	synchronized boolean isConsommable(String actionName, int actualReadSize)
			throws EngineExceptionI, InterruptedException {
		boolean ret = false;

		while (!ret) {
			if (bindActif && (actualBindSize > actualReadSize)) {
				ret = true;
			} else if (bindFull && (actualBindSize == actualReadSize)) {
				return false;
			} else {
				try {
					Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.8"), sourceAction //$NON-NLS-1$
							.getActionName() + " : " + Messages.getString("ActionBindI.1") + actionName, 3, sourceAction.getActionStatic().getActionLevel(), "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					wait();
				} catch (java.lang.InterruptedException e) {
					Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.7"), sourceAction //$NON-NLS-1$
							.getActionName() + " : " + Messages.getString("ActionBindI.2"), 3, sourceAction.getActionStatic().getActionLevel(), "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					throw new InterruptedException();
				}
			}

		}
		return ret;
	}

	@Override
	public synchronized void modifyConsummation(String aName, int value) {
		Int cons = (Int) lstConsummations.get(aName);
		cons.value = value;
		notifyAll();
	}

	@Override
	public synchronized void setBindActif(boolean actif) {
		bindActif = actif;
	}

	@Override
	public Object getBindedObject() {
		return bindedObject;
	}

	public synchronized void notifyStop() {
		notifyAll();
	}

	@Override
	public synchronized void notifyFetch() {
		notifyAll();
	}

	/**
	 * Always returns 0. Each pass re-marks the bind active and wakes consumers before waiting, so
	 * consumers woken by any notify see an active bind.
	 */
	public synchronized int verifConsommation() throws EngineExceptionI, InterruptedException {
		int ret = 0;

		while (!isAllConsummed() && !bindKilling) {
			try {

				Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.6"), sourceAction //$NON-NLS-1$
						.getActionName() + " : " + Messages.getString("ActionBindI.3"), 3, sourceAction.getActionStatic().getActionLevel(), "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Both calls re-enter this object's monitor, which Java allows because the thread
				// already holds it.
				setBindActif(true);
				notifyFetch();
				Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.5"), sourceAction //$NON-NLS-1$
						.getActionName() + " : " + Messages.getString("ActionBindI.4"), 3, sourceAction.getActionStatic().getActionLevel(), "INFO"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				wait();
			} catch (InterruptedException e) {
				Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.9"), sourceAction //$NON-NLS-1$
						.getActionName() + Messages.getString("ActionBindI.10") + e.getMessage(), 3, sourceAction.getActionStatic().getActionLevel(), "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new InterruptedException();
			} catch (Exception e) {
				Global.dLog.write(sourceAction.getSessionName(), Messages.getString("ActionBindI.11"), sourceAction //$NON-NLS-1$
						.getActionName() + Messages.getString("ActionBindI.12") + e.getMessage(), 3, sourceAction.getActionStatic().getActionLevel(), "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new EngineExceptionI(e);
			}
		}
		resetConsummations();
		return ret;
	}

	/**
	 * Sets every consumer counter back to 0; it is not synchronized and relies on callers such as
	 * verifConsommation and reset for locking.
	 */
	void resetConsummations() {
		Iterator it = lstConsummations.keySet().iterator();
		String aName = null;
		Int cons = null;
		IAction act = null;
		while (it.hasNext()) {
			aName = (String) it.next();
			cons = (Int) lstConsummations.get(aName);
			act = (IAction) lstBindedActions.get(aName);
			cons.setValue(0);
		}
	}

	/**
	 * Counts a consumer as done when its counter is -1, when it has run more times than the
	 * source, or when it has reached its configured number of cycles. Example: source at 2
	 * executions, consumer A at -1 and consumer B at 3 executions gives 2 of 2 consumed, so the
	 * result is true. An empty map gives 0 == 0, so it is also true.
	 */
	public boolean isAllConsummed() {
		boolean allConsummed = false;
		int nbConsummed = 0;
		int nbConsummers = 0;
		String aName = null;
		Int cons = null;
		IAction act = null;

		nbConsummers = lstConsummations.size();
		Iterator it = lstConsummations.keySet().iterator();
		while (it.hasNext()) {
			aName = (String) it.next();
			cons = (Int) lstConsummations.get(aName);
			act = (IAction) lstBindedActions.get(aName);

			if ((cons.getValue() == -1) || (act.getNbExecution() > sourceAction.getNbExecution())
					|| (act.getNbExecution() == act.getActionStatic().getNbCycles())) {
				nbConsummed++;
			}
		}

		it = null;
		act = null;
		cons = null;
		aName = null;

		if (nbConsummed == nbConsummers)
			allConsummed = true;

		return allConsummed;
	}

	/**
	 * Unlike clear, keeps both maps non-null and keeps bindName and bindType.
	 */
	public void destroyBind() {
		lstBindedActions.clear();
		lstConsummations.clear();
		sourceAction = null;
	}

	@Override
	public String getBindType() {
		return bindType;
	}

	/**
	 * Not synchronized and sends no notify, so a thread blocked in verifConsommation sees the flag
	 * only after another notifyAll wakes it.
	 */
	public void setBindKilling(boolean killing) {
		bindKilling = killing;
	}


}
