/*
 * Keeps delivery listeners informed of repository changes by polling. startSyncrhonisation runs
 * one synch on the caller's thread, then starts a daemon thread that sleeps for the repository's
 * polling interval and calls synch again until it is interrupted. synch asks the repository for
 * its differences and passes a non-empty delta to each registered listener while holding the
 * listener list's lock.
 */
package com.zenriza.engine.main.repository.internal;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.IDeliveryListener;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.IDeliverySyncrhonizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PollingSynchronizer implements IDeliverySyncrhonizer {
	IDeliveryRepository repo;
	IDeliveryRepositoryPlugin.IDeliveryDelta compare;
	private final Logger logger = LogManager.getLogger(getClass());

	public PollingSynchronizer(IDeliveryRepository repo, IDeliveryRepositoryPlugin.IDeliveryDelta compare) {
		this.repo = repo;
		this.compare = compare;
	}

	List<IDeliveryListener> listeners = Collections.synchronizedList(new ArrayList<IDeliveryListener>());
	Thread synchTread;

	@Override
	public void addListener(IDeliveryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IDeliveryListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized void startSyncrhonisation() throws Exception {
		// First syncrhonisation
		synch();

		// Polling daemon thread: synchronizes again after each polling interval until interrupted
		synchTread = new Thread(() -> {
			while (!Thread.interrupted())
				try {
					// The interval is read again on every cycle, so a changed repository interval
					// applies from the next sleep.
					Thread.sleep(this.repo.getSynchronizationPollingInterval());
					try {
						synch();
					} catch (Exception e) {
						// A failed cycle is only logged, and polling goes on with the next
						// interval.
						logger.warn("Unexpected", e);
					}
				} catch (InterruptedException e) {
					// The interrupt flag is set again so the while condition sees it and the loop
					// ends.
					Thread.currentThread().interrupt();
					if (logger.isTraceEnabled()) {
						logger.trace("Interrupted !", e);
					}
				}
		});
		synchTread.setDaemon(true);
		synchTread.start();
	}

	/**
	 * Synchronized on the instance, the same lock as startSyncrhonisation, so the first sync and
	 * the polling thread never compute or fire deltas at the same time.
	 */
	public synchronized void synch() throws Exception {
		IDeliveryRepositoryPlugin.IDeliveryDelta dd = this.repo.getDifferences();

		// A delta with nothing created, updated or removed is dropped without notifying anyone.
		if (!dd.getCreatedOrUpdated().isEmpty() || !dd.getRemoved().isEmpty()) {
			fireDeliveryChanged(dd);
		}
	}

	@Override
	public void stopSyncrhonisation() {
		// Interrupting ends the current sleep; a synch already running finishes before the loop
		// checks the flag.
		synchTread.interrupt();
	}

	@Override
	public void fireDeliveryChanged(IDeliveryRepositoryPlugin.IDeliveryDelta dd) throws Exception {
		// Iterating a synchronized list is not atomic, so the list's own lock is held and add or
		// remove calls wait until firing is done. An exception from one listener skips the rest
		// and propagates to the caller.
		synchronized (listeners) {
			for (IDeliveryListener l : listeners) {
				l.handleDeliveryChanged(dd);
			}
		}
	}
}
