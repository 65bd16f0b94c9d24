/*
 * Fixes a read-only location at construction from a normalized absolute folder.
 */
package com.drarara.xdi.designer.core.host;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.osgi.service.datalocation.Location;

/**
 * Stand-in for the Eclipse platform's instance location (the workspace, the OSGi service Location of type
 * osgi.instance.area): the folder of the setting (system property) {@value #WORKSPACE}, by default the working
 * folder. It is set once and read-only.
 */
public class WorkspaceLocation implements Location {

	public static final String WORKSPACE = "xdi.designer.workspace";

	private final URL url;

	public WorkspaceLocation() {
		this(new File(System.getProperty(WORKSPACE, ".")));
	}

	public WorkspaceLocation(File folder) {
		try {
			this.url = folder.getAbsoluteFile().toPath().normalize().toUri().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The workspace folder. */
	public File getFolder() {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean allowsDefault() {
		return false;
	}

	@Override
	public URL getDefault() {
		return null;
	}

	@Override
	public Location getParentLocation() {
		return null;
	}

	@Override
	public URL getURL() {
		return url;
	}

	@Override
	public boolean isSet() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean setURL(URL value, boolean lock) {
		throw new IllegalStateException("The workspace location is already set");
	}

	@Override
	public boolean set(URL value, boolean lock) {
		throw new IllegalStateException("The workspace location is already set");
	}

	@Override
	public boolean set(URL value, boolean lock, String lockFilePath) {
		throw new IllegalStateException("The workspace location is already set");
	}

	@Override
	public boolean lock() {
		// Takes no lock, unlike Equinox, which locks a file; isLocked stays false.
		return true;
	}

	@Override
	public void release() {
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public Location createLocation(Location parent, URL defaultValue, boolean readonly) {
		try {
			// Ignores parent and readonly, unlike Equinox, and returns this for a null default.
			return defaultValue == null ? this : new WorkspaceLocation(new File(defaultValue.toURI()));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public URL getDataArea(String path) throws IOException {
		return new URL(url, path);
	}
}
