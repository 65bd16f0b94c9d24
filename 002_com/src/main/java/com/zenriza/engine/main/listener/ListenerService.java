package com.zenriza.engine.main.listener;

import com.zenriza.engine.service.Service;

/**
 * The listener service, which keeps track of whether it is started.
 *
 */
public class ListenerService extends Service {

	/**
	 * Starts false and reflects only the latest doStart or doStop call.
	 */
	boolean start = false;

	@Override
	protected void doStart() throws Exception {
		start = true;
	}

	@Override
	protected void doStop() throws Exception {
		start = false;
	}

	@Override
	public String getName() {
		return "listener";
	}

}
