package com.zenriza.engine.wsdl;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * Ids of the web service invocations: a number that tells the log lines of one call apart, and random names for the
 * temporary files of a call.
 */
enum _UUID {
	INSTANCE;

	private final AtomicLong counter = new AtomicLong();

	String uniqueNum() {
		return Long.toString(counter.incrementAndGet());
	}

	String randomUUID(Logger log) {
		String uuid = UUID.randomUUID().toString();
		log.debug("temporary resource id: {}", uuid);
		return uuid;
	}
}
