package com.drarara.xdi.license.server.plugin;

import java.util.List;

/**
 * <p>IDesignerFilterPlugin interface.</p>
 *
 */
public interface IDesignerFilterPlugin {

	/**
	 * <p>Getter for the field <code>refreshInterval</code>.</p>
	 *
	 * @return a long.
	 */
	public long getRefreshInterval();
	
	/**
	 * <p>logUserListAtStartup.</p>
	 *
	 * @return a boolean.
	 */
	public boolean logUserListAtStartup();
	
	/**
	 * <p>getUserNames.</p>
	 *
	 * @return a {@link java.util.List} object.
	 * @throws java.lang.Exception if any.
	 */
	public List<String> getUserNames() throws Exception;
	
}
