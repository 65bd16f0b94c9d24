package com.zenriza.engine.main.repository;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;

/**
 * Registered through IDeliverySyncrhonizer.addListener to receive each delivery delta.
 */
public interface IDeliveryListener {

	/** Called when deliveries of a repository have changed */
	public void handleDeliveryChanged(IDeliveryRepositoryPlugin.IDeliveryDelta delta) throws Exception;

}
