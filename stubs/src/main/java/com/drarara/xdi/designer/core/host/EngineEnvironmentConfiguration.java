package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IEnvironmentConfiguration;

/**
 * Stand-in for the designer's environment configuration: the runtime engine of the settings (system properties)
 * xdi.designer.engine.host (default 127.0.0.1), xdi.designer.engine.port (default 42200, the sample runtime's),
 * xdi.designer.engine.login and xdi.designer.engine.password (none by default).
 */
public class EngineEnvironmentConfiguration implements IEnvironmentConfiguration {

	private static final String PREFIX = "xdi.designer.engine.";

	@Override
	public EngineConfiguration getEngineConfiguration() {
		return new EngineConfiguration() {
			@Override
			public String getHost() {
				return System.getProperty(PREFIX + "host", "127.0.0.1");
			}

			@Override
			public String getPort() {
				return System.getProperty(PREFIX + "port", "42200");
			}

			@Override
			public String getLogin() {
				return System.getProperty(PREFIX + "login");
			}

			@Override
			public String getPassword() {
				return System.getProperty(PREFIX + "password");
			}
		};
	}
}
