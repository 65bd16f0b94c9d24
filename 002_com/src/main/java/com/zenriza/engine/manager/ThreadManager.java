/*
 * Runs a tree of actions to completion on one scheduling thread. The constructor attaches itself
 * to every action of the main engine and picks out the start process. start() then loops under
 * this object's monitor, and each pass does the following in order: end code actions that reported
 * back, move failed or killed processes to the killing list, end finished processes, and start
 * newly activable subprocesses and code actions on their own threads. Worker threads report back
 * through notifyThreadManager, and kill() asks for a shutdown; both wake the loop from wait().
 * When the loop exits, start() interrupts any threads still alive and notifies the main engine.
 */
package com.zenriza.engine.manager;

import com.zenriza.engine.Global;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;
import com.zenriza.engine.main.action.statics.ActionStaticCode;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadManager {
	

	IAction startAction;
	
	static enum THState {
		NOT_STARTED, RUNNING, KILLED_ASKED,KILLING;
	}
	
	/**
	 * Threads launched by startAction, keyed by their action and removed in endCode; the loop
	 * treats an empty map as "no work can still arrive".
	 */
	Map<ActionCode, Thread> activeThread = new HashMap<ActionCode, Thread>();
	
	MainEngineI mainEngine;
	
	public ThreadManager(MainEngineI mainEngine, IAction startAction){
		this.mainEngine = mainEngine;
		this.startAction = startAction;
		initActions();
	}
	
	
	
	/**
	 * A process sits in runningProcess from startProcess until endProcess; while it is being
	 * stopped it is also in killingProcess.
	 */
	List<ActionProcess> runningProcess = new ArrayList<ActionProcess>();
	List<ActionProcess> killingProcess = new ArrayList<ActionProcess>();
	
	private void interruptAllActiveThread(){

		for (Map.Entry<ActionCode, Thread> entry: activeThread.entrySet()){
			Thread t = entry.getValue();
			if (t.isAlive()){
				entry.getKey().debug(Messages.getString("ThreadManager.0"), null); //$NON-NLS-1$
				t.interrupt();
			}
		}
	}
	
	public synchronized void start() {
		try {
			startLoop();
		} catch (Exception e){
			this.error(Messages.getString("ThreadManager.1"),e); //$NON-NLS-1$
			try {
				if (startProcess.getEndDate() == null){
					startProcess.setActionState(-1);
					startProcess.writeEndVariable();
				}
			} catch (Exception ex){
				Global.getLogger().debug("unexpected", ex);
			}
		} finally {
			interruptAllActiveThread();
			mainEngine.NotifyThreadMainEngine();
		}
	}
	
	/**
	 * Filled by notifyThreadManager from worker threads and drained at the top of each pass;
	 * deadThread keeps threads that were still alive when their action was ended.
	 */
	Set<ActionCode> actionToEnd = new HashSet<ActionCode>();
	Map<ActionCode, Thread> deadThread = new HashMap<ActionCode, Thread>();
	
	ActionProcess startProcess;
	
	/**
	 * Called with the monitor held; wait() releases it, so notifyThreadManager and kill can run
	 * while the loop sleeps.
	 */
	private synchronized void startLoop() throws EngineExceptionI, InterruptedException{
		startProcess(startProcess);

		boolean stop = false;

		do {

			List<ActionCode> actionToStart = new ArrayList<ActionCode>();
			List<ActionProcess> processToStart = new ArrayList<ActionProcess>();

			List<ActionProcess> processToEnd = new ArrayList<ActionProcess>();

			boolean wait = false;

			for (ActionCode code : actionToEnd)
				endCode(code);
			actionToEnd.clear();

			// processes with an error or kill action are moved to the killing list
			if (state != THState.KILLED_ASKED) {
				for (ActionProcess process : runningProcess) {

					if (process.hasChange()
							&& (process.hasErrorAction()
							|| process.hasKillAction())
							&& !process.isKilling() &&
							!process.isEnded()) {
						killingProcess.add(process);
						process.setActionState(-3);
						process.setHasChange();
					}
				}
			} else {
				// A kill request is handled once: the state moves to KILLING, so only the start
				// process is added here, and later passes scan for error or kill actions again.
				state = THState.KILLING;
				killingProcess.add(startProcess);
				startProcess.setActionState(-3);
				startProcess.setHasChange();
			}


			// A killing process ends only once it has no running action; until then stopAction is
			// repeated on every pass.
			for (ActionProcess process : killingProcess)
				if (!process.hasRunningAction()) {
					processToEnd.add(process);
				} else
					process.stopAction();

			
			// Each changed, non-killing process hands out its activable actions, split into
			// subprocesses and code actions. A process that has none, no running action and not
			// only source-bound actions is ended. The change flag is cleared either way.
			for (ActionProcess process : runningProcess)
				if (process.hasChange()) {

					if (!process.isKilling()) {

						Hashtable<String, Action> table = process
								.getLstActivableActions();
						if (!table.isEmpty()) {
							Enumeration<Action> e = table.elements();
							while (e.hasMoreElements()) {
								Action act = e.nextElement();
								if (act instanceof ActionProcess)
									processToStart.add((ActionProcess) act);
								else
									actionToStart.add((ActionCode) act);
							}

						} else {
							if (!process.hasOnlySrcBindedAction()) {
								if (!process.hasRunningAction())
									processToEnd.add(process);
							}
						}
					}
					process.unSetHasChange();
				}

			for (ActionProcess process : processToEnd) {
				endProcess(process);
			}

			for (ActionProcess process : processToStart)
				startProcess(process);

			for (ActionCode action : actionToStart) {
				startAction(action);
			}

			// A failed startAction calls notifyThreadManager on this same thread (the monitor is
			// reentrant), refilling actionToEnd, so that pass does not wait.
			wait = actionToEnd.isEmpty() && processToEnd.isEmpty()
					&& processToStart.isEmpty() && actionToStart.isEmpty()
					&& !runningProcess.isEmpty();

			// Nothing to do and no live worker thread means no notification can come, so every
			// running process is ended to avoid blocking forever.
			if (wait && activeThread.size() == 0) {
				for (ActionProcess process : runningProcess)
					processToEnd.add(process);

				for (ActionProcess process : processToEnd)
					endProcess(process);
				wait = false;
			}

			if (wait && activeThread.size() == 0){
				Global.getLogger().info(() -> Messages.getString("ThreadManager.2"));
			}
			
			stop = runningProcess.isEmpty();

			if (wait && !stop){

				// Without any kill in progress, the loop sleeps until notified; otherwise it wakes
				// every second to retry stopAction.
				if (state != THState.KILLING && killingProcess.isEmpty())
					wait();
				else {
					wait(1000);
				}
			}
		} while (!stop);

	}
	
	public synchronized void notifyThreadManager(ActionCode action){
		action.debug(Messages.getString("ThreadManager.3"), null); //$NON-NLS-1$
		actionToEnd.add(action);
		notifyAll();
	}
	
	public synchronized void notifyThreadManager(){
		notifyAll();
	}
	
	/**
	 * The thread is named "<engine thread name>|<action name>|<technology>". It must still be
	 * alive right after start(), or an EngineExceptionI is raised and handled below like any other
	 * start failure.
	 */
	private void startAction(ActionCode action) {
		
		Thread thread = null;
		Throwable t = null;
		try {
			action.debug(Messages.getString("ThreadManager.4"), null); //$NON-NLS-1$
			thread = action.runAction();
			thread.setName(
					this.mainEngine.getEngineContext().getThreadName()+"|"+ action.getActionName() + "|" + ((ActionStaticCode)action.getActionStatic()).getActionTechnology()   //$NON-NLS-1$ //$NON-NLS-2$
					);
			thread.start();

			if (!thread.isAlive())
				throw new EngineExceptionI(Messages.getString("ThreadManager.5")); //$NON-NLS-1$
			
			activeThread.put(action, thread);
			action.debug(Messages.getString("ThreadManager.6"), null); //$NON-NLS-1$
		}
		catch (Exception e) {
			t = e;
			action.setToError(Messages.getString("ThreadManager.7"),
					t); //$NON-NLS-1$
			
			try {
				getMainEngine().uLog.addAction(action,getMainEngine().incrNumAction());
			} catch (EngineExceptionI ex){
				Global.getLogger().debug("unexpected", ex);
			}

			notifyThreadManager(action);

		}
		finally {
			// Runs on both success and failure, so endCode always finds the action registered on
			// its parent when it removes it.
			action.getParentAction().addRunningAction(action);
			if (t != null){
				action.setToError(Messages.getString("ThreadManager.8"),t); //$NON-NLS-1$
				notifyThreadManager(action);
			}
		}
	}
	
	private void initActions(){
		
		for (Action action : mainEngine.lstActions.values()){
			action.setThreadManager(this);
			if (action == startAction)
				startProcess = (ActionProcess)action;
		}
	}
	
	/**
	 * Failures are recorded on the process rather than thrown. The finally block still registers
	 * it as running and changed, so the next pass examines it.
	 */
	private void startProcess(ActionProcess process) throws EngineExceptionI{
		try {
			process.debug(Messages.getString("ThreadManager.9"), null); //$NON-NLS-1$
			process.runAction();
			process.debug(Messages.getString("ThreadManager.10"), null); //$NON-NLS-1$
		}catch (Exception t){
			process.error(Messages.getString("ThreadManager.11"),t); //$NON-NLS-1$
			if (process.getBeginDate() == null)
				process.initBeginDate();
			process.setActionErrorMess(Messages.getString("ThreadManager.12")); //$NON-NLS-1$
			process.setStackTrace(t);
			// Same state value the loop assigns when moving a process to the killing list.
			process.setActionState(-3);
		}
		finally {
			runningProcess.add(process);
			if (process.getParentAction() != null)
				process.getParentAction().addRunningAction(process);
			process.setHasChange();
		}
	}
	
	/**
	 * Clean-up in finally runs even when end() throws, so a failing action still leaves
	 * activeThread and its parent.
	 */
	private void endCode(ActionCode code)throws EngineExceptionI{
		try {
			code.end();
		} finally {
			
			if (code.getParentAction() != null){
				code.getParentAction().removeRunningAction(code);
			}
			activeThread.remove(code);
			if (code.getThread() != null && code.getThread().isAlive())
				deadThread.put(code,code.getThread());
		}
	}
	
	private void error(String s, Throwable e){
		if (e != null)
			Global.getLogger().error("{} {}", getMainEngine().getSessionName(),s, e); //$NON-NLS-1$
		else
			Global.getLogger().error("{} {}", getMainEngine().getSessionName(), s); //$NON-NLS-1$
	}
	
	private void endProcess(ActionProcess process)throws EngineExceptionI{
		try {
			process.end();
		} finally {
			this.killingProcess.remove(process);
			this.runningProcess.remove(process);
		}
	}
	
	
	public MainEngineI getMainEngine(){
		return this.mainEngine;
	}

	THState state = THState.NOT_STARTED;
	
	/**
	 * Has no effect once killing has begun; notifyAll wakes a loop blocked in wait().
	 */
	public synchronized void kill() {
		if  (state != THState.KILLING)
			state = THState.KILLED_ASKED;
		notifyAll();	
	}
	
	 
	
	/**
	 * Returns the current time, but never the same millisecond as beginDate. For example, with
	 * begin 1000 and the clock at 1000, it spins until it reads 1001.
	 */
	public synchronized Date getEndDate(Date beginDate) {

		long lb = beginDate.getTime();
		long l;
		// spin until the clock has moved past beginDate
		while ((l = System.currentTimeMillis()) == lb) ;

		return new Date(l);
	}
}
