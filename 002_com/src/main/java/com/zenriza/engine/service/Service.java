/*
 * Provides a start and stop lifecycle for engine services. Subclasses supply doStart, doStop and
 * getName. The public start, stop and restart methods check the current state, call the hook, then
 * record the new state and the timestamps. If doStart or doStop throws, the exception escapes
 * before the state changes, so the service keeps its previous state. handleStarted and
 * handleStopped run after each successful transition and do nothing here.
 */
package com.zenriza.engine.service;

/**
 * Interface definition for an "Engine Service".
 * 
 */
public abstract class Service {	
	/**
	 * Every new service begins Stopped, so start is the first lifecycle call that canBeStarted
	 * accepts.
	 */
	ServiceState state = ServiceState.Stopped;	
	
    long startAt;
    long endAt;

	protected abstract void doStart() throws Exception;
	protected abstract void doStop() throws Exception;
	
	public void stop() throws Exception {
		if (canBeStopped()) {
			_stop();
		} else {
			throw new Exception(Messages.getString("Service.0")); //$NON-NLS-1$
		}
		
	}
	
	public void _stop() throws Exception {
		// This only rejects Stopped, whereas stop also requires Running through canBeStopped.
		if (state == ServiceState.Stopped) throw new Exception(Messages.getString("Service.1")); //$NON-NLS-1$
		doStop();
		state = ServiceState.Stopped;
		
		endAt = System.currentTimeMillis();
		handleStopped();
	}
	
	private void _start() throws Exception {
		if (state == ServiceState.Running) throw new Exception(Messages.getString("Service.2")); //$NON-NLS-1$
		doStart();									
		state = ServiceState.Running;
		
		// Clearing endAt makes getDuration measure up to the current time while the service runs.
		endAt = 0;
		startAt = System.currentTimeMillis();
		handleStarted();
	}
	
	public void start() throws Exception {
		if (canBeStarted()) {
			_start();											
		} else {
			throw new Exception(Messages.getString("Service.3")); //$NON-NLS-1$
		}
	}
	
	public void restart() throws Exception {
		if (canBeRestarted()) {
			_stop();
			_start();											
		} else {
			throw new Exception(Messages.getString("Service.4")); //$NON-NLS-1$
		}
	}
	
	public long getDuration() {
		
			// The result is 0 before the first start, and after a stop it stays frozen until the
			// next start.
			if (startAt > 0) {
				if (endAt >0) {
					return endAt - startAt;
				}else {
					return System.currentTimeMillis() - startAt;
				}
			}else {
				return 0;
			}
	}
	
	public String getFormattedDuration() {
		/* Calcul des composants de la date. */
        final long ltime = getDuration();

        // The duration is split by whole units; for example, 3723456 ms gives 1 h, 2 min, 3 s and
        // 456 ms, formatted as 1:02:03.456.
        final long lHour = ltime / 3600000L;
        long lTmp = ltime - (lHour * 3600000L);
        final long lMin = lTmp / 60000L;
        lTmp = lTmp - (lMin * 60000L);
        final long lSec = lTmp / 1000L;
        final long lMmsec = lTmp - (lSec * 1000L);

        final String ldate = String.format("%d:%02d:%02d.%02d", lHour, lMin, lSec, //$NON-NLS-1$
                        lMmsec);
		return ldate;		
	}
	
	public void handleStarted() {
		
	}
	
	public void handleStopped() {
		
	}
	
	public ServiceState getState() {
		return state;
	}
	
	public abstract String getName();
	
	public boolean canBeStopped() {
		if (getState() == ServiceState.Running) return true;
		return false;
	}
	
	public boolean canBeStarted() {
		if (getState() == ServiceState.Stopped) return true;
		return false;
	}

	public boolean canBeRestarted() {
		if (getState() == ServiceState.Running) return true;
		return false;
	}

}
