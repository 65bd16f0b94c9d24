package com.zenriza.engine.main.repository;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;

/**
 * Watches a delivery repository and hands each change, as a delta, to the registered
 * IDeliveryListener instances.
 */
public interface IDeliverySyncrhonizer {

	/** Adds a listener to the watched delivery repository */
	public void addListener(IDeliveryListener listener);

	/** Removes a listener to the watched delivery repository */
	public void removeListener(IDeliveryListener listener);


	/** Starts the watch of delivery repository changes */
	public void startSyncrhonisation() throws Exception;

	/** Stops the watch of delivery repository changes */
	public void stopSyncrhonisation();

	/** Notifies the listeners that a delivery has changed */
	public void fireDeliveryChanged(IDeliveryRepositoryPlugin.IDeliveryDelta delta) throws Exception;


}
