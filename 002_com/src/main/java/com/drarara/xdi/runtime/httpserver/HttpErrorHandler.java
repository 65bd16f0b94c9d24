/*
 * Logs a failure under a random UUID and gives the caller a message that carries the same ID, so a
 * message a user reports can be matched to the logged stack trace.
 */
package com.drarara.xdi.runtime.httpserver;

import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpErrorHandler {
	
	private Logger logger = LogManager.getLogger(HttpErrorHandler.class.getPackageName());
	

	private String logError(String message, Exception e) {
		String uuid = UUID.randomUUID().toString();
		// Passed after the two placeholder arguments, the exception is logged by Log4j with its
		// stack trace.
		logger.error("[ERROR_ID {}] {}", uuid, message, e);
		return uuid;
	}
	
	public void handleError(String message, Exception e, Consumer<String> errorConsumer) {
		String errorId = logError(message, e);
		// For example, "Load failed" becomes "Load failed [ERROR_ID : <uuid>]. Contact your
		// administrator…".
		errorConsumer.accept(String.format("%s [ERROR_ID : %s]. Contact your administrator for more informations", message, errorId));
	}

}
