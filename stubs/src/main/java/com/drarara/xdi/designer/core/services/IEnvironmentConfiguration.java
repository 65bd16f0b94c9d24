package com.drarara.xdi.designer.core.services;

/**
 * Stand-in for the designer's IEnvironmentConfiguration (com.drarara.xdi.designer.core.services): the environment the
 * designer works with, here its runtime engine. The console example registers
 * com.drarara.xdi.designer.core.host.EngineEnvironmentConfiguration, whose values come from settings.
 */
public interface IEnvironmentConfiguration {

	/** The runtime engine the designer talks to. */
	interface EngineConfiguration {

		String getHost();

		String getPort();

		/** null when none is set */
		String getLogin();

		/** null when none is set */
		String getPassword();
	}

	/** The engine of the environment, or null when none is configured. */
	EngineConfiguration getEngineConfiguration();
}
