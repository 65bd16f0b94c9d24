package com.drarara.xdi.designer.core.host;

import java.util.Locale;

import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Stand-in for the Eclipse platform's EnvironmentInfo service (Equinox's, which a framework running the designer
 * registers): the properties are the JVM's system properties (the framework's properties default to them), the
 * platform is the JVM's.
 */
public class SystemEnvironmentInfo implements EnvironmentInfo {

	@Override
	public String[] getCommandLineArgs() {
		return new String[0];
	}

	@Override
	public String[] getFrameworkArgs() {
		return new String[0];
	}

	@Override
	public String[] getNonFrameworkArgs() {
		return new String[0];
	}

	@Override
	public String getOSArch() {
		return System.getProperty("os.arch");
	}

	@Override
	public String getNL() {
		return Locale.getDefault().toString();
	}

	@Override
	public String getOS() {
		return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("win") ? "win32" : System.getProperty("os.name").toLowerCase(Locale.ROOT);
	}

	@Override
	public String getWS() {
		return null;
	}

	@Override
	public boolean inDebugMode() {
		return false;
	}

	@Override
	public boolean inDevelopmentMode() {
		return false;
	}

	@Override
	public String getProperty(String key) {
		return System.getProperty(key);
	}

	@Override
	public String setProperty(String key, String value) {
		return value == null ? System.clearProperty(key) : System.setProperty(key, value);
	}
}
