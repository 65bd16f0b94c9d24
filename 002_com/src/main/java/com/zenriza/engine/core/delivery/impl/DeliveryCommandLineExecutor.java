package com.zenriza.engine.core.delivery.impl;

import com.zenriza.engine.Global;
import com.zenriza.engine.StartDelivery;
import com.zenriza.engine.core.delivery.IDeliveryExecutor;
import com.zenriza.engine.main.MainEngineEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a delivery in its own process, the StartDelivery command line of this
 * runtime (same java, class path, configuration file and working folder). The
 * session id is made here and given to the process; in synch mode the return
 * code is the exit code of the process.
 */
public class DeliveryCommandLineExecutor implements IDeliveryExecutor {

	private record Response(String sessionId, int retCode) implements IResponse {
		@Override
		public String getSessionId() {
			return sessionId;
		}

		@Override
		public int getRetCode() {
			return retCode;
		}
	}

	@Override
	public IResponse execute(IConfiguration configuration) throws Exception {
		String sessionId = MainEngineEnv.createId();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), StartDelivery.class.getName(), "-name", configuration.getDeliveryName(),
				"-sessionId", sessionId, "-conf", Global.XML_ENGINE_REPOSITORY));
		option(command, "-repository", configuration.getRepository());
		option(command, "-configuration", configuration.getConfiguration());
		option(command, "-sessionName", configuration.getSessionName());
		option(command, "-launchMode", configuration.getLaunchMode());
		for (Map.Entry<String, String> var : configuration.getVariables().entrySet()) {
			command.addAll(List.of("-var", var.getKey(), var.getValue() == null ? "" : var.getValue()));
		}
		Process process = new ProcessBuilder(command).inheritIO().start();
		return new Response(sessionId, configuration.isSynch() ? process.waitFor() : 0);
	}

	private static void option(List<String> command, String name, String value) {
		if (value != null) {
			command.add(name);
			command.add(value);
		}
	}
}
