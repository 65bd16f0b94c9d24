/*
 * Describes how a delivery is started: a caller gets an empty Configuration from
 * createConfiguration, fills it, passes it to execute and reads the session id and return code
 * from the IResponse. Configuration only holds the settings. DeliveryCommandLineExecutor turns
 * each setting that is not null into an option of a new process and waits for that process only
 * when isSynch is set.
 */
package com.zenriza.engine.core.delivery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a delivery.
 */
public interface IDeliveryExecutor {

	/**
	 * Everything about the run comes in this one object; whether the call waits for the run to end
	 * is left to the implementation.
	 */
	IResponse execute(IConfiguration configuration) throws Exception;

	/**
	 * Each call gives a fresh, empty Configuration, so callers share settings only if they pass
	 * the same object.
	 */
	static IConfiguration createConfiguration() {
		return new Configuration();
	}

	/** What to run and how. */
	public interface IConfiguration {
		void setConfiguration(String configuration);

		String getConfiguration();

		void setDeliveryName(String deliveryName);

		String getDeliveryName();

		void setRepository(String repository);

		String getRepository();

		void setSessionName(String sessionName);

		String getSessionName();

		void setLaunchMode(String launchMode);

		String getLaunchMode();

		void setSynch(boolean synch);

		boolean isSynch();

		void addVariable(String name, String value);

		Map<String, String> getVariables();
	}

	/** The session started, and its return code when run synchronously. */
	public interface IResponse {
		String getSessionId();

		int getRetCode();
	}

	public static class Configuration implements IConfiguration {
		private String configuration;
		private String deliveryName;
		private String repository;
		private String sessionName;
		private String launchMode;
		private boolean synch;
		/**
		 * The LinkedHashMap keeps variables in insertion order. A second addVariable with the same
		 * name replaces the value but keeps the first position, and it accepts null names and
		 * values.
		 */
		private final Map<String, String> variables = new LinkedHashMap<>();

		@Override
		public void setConfiguration(String configuration) {
			this.configuration = configuration;
		}

		@Override
		public String getConfiguration() {
			return configuration;
		}

		@Override
		public void setDeliveryName(String deliveryName) {
			this.deliveryName = deliveryName;
		}

		@Override
		public String getDeliveryName() {
			return deliveryName;
		}

		@Override
		public void setRepository(String repository) {
			this.repository = repository;
		}

		@Override
		public String getRepository() {
			return repository;
		}

		@Override
		public void setSessionName(String sessionName) {
			this.sessionName = sessionName;
		}

		@Override
		public String getSessionName() {
			return sessionName;
		}

		@Override
		public void setLaunchMode(String launchMode) {
			this.launchMode = launchMode;
		}

		@Override
		public String getLaunchMode() {
			return launchMode;
		}

		@Override
		public void setSynch(boolean synch) {
			this.synch = synch;
		}

		@Override
		public boolean isSynch() {
			return synch;
		}

		@Override
		public void addVariable(String name, String value) {
			variables.put(name, value);
		}

		@Override
		public Map<String, String> getVariables() {
			// This is the live map, not a copy, so changing it changes this configuration.
			return variables;
		}
	}
}
