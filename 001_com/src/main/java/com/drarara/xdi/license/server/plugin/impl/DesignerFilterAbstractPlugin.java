package com.drarara.xdi.license.server.plugin.impl;

import com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin;

/**
 * <p>Abstract DesignerFilterAbstractPlugin class.</p>
 *
 */
public abstract class DesignerFilterAbstractPlugin implements IDesignerFilterPlugin {

	/**
	 * Held in seconds, default 30. The getter converts to milliseconds.
	 */
	long refreshInterval = 30;
	/**
	 * False unless set, so the user list is not logged at startup by default.
	 */
	boolean logUserList;
	
	/** {@inheritDoc} */
	@Override
	public long getRefreshInterval() {
		// A value of 30 gives 30000. Values above Long.MAX_VALUE / 1000 overflow.
		return this.refreshInterval * 1000;
	}
	
	/**
	 * <p>Setter for the field <code>refreshInterval</code>.</p>
	 *
	 * @param refreshInterval a long.
	 */
	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean logUserListAtStartup() {
		return this.logUserList;
	}

	/**
	 * <p>setLogUserListAtStartup.</p>
	 *
	 * @param printToConsole a boolean.
	 */
	public void setLogUserListAtStartup(boolean printToConsole) {
		this.logUserList = printToConsole;
	}
}
