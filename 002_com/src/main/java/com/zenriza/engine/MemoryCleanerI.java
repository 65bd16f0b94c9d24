/*
 * Runs a background loop that, every Global.MEMORY_LOG_SCAN_DELAY milliseconds unless changed by
 * setScanDelay, asks the engine to drop closed sessions held in memory, until deactivated or an
 * error occurs.
 */
package com.zenriza.engine;

public class MemoryCleanerI  implements Runnable {
	EngineServerI engine;
	boolean isActive = false;
	long memoryLogScanDelay = 5000;
	
	/** 
		engine = l'objet engine dont il faut nettoyer les logs en mémoire
	**/
	public MemoryCleanerI(EngineServerI eng) {
		this.engine = eng;
		isActive = true;
		memoryLogScanDelay =  Global.MEMORY_LOG_SCAN_DELAY;
	}

	public void setScanDelay(int delay) {
		this.memoryLogScanDelay = delay;
	}  

	public boolean getIsActive() {
		return isActive;
	}
	public void setIsActive(boolean b) {
		this.isActive = b;
	}
	
	
	int cleanMemorySessions() {
		int ret = 0;
		engine.cleanMemoryClosedSessions();
		return ret;
	}
	
	
	/**
	 * wait on this object's monitor releases the lock during the delay; an interrupt or any
	 * exception from the cleanup ends the loop.
	 */
	public synchronized void run() {
		while (isActive) {
			try {
					this.wait(memoryLogScanDelay);
					this.cleanMemorySessions(); 
			 } catch (InterruptedException e){
				Thread.currentThread().interrupt();
			 	isActive = false;
			} catch (java.lang.Exception e) {
				isActive=false;
			}
		} 
	}
	
}
