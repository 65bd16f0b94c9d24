/*
 * Looks up the designer filter plugin registered for a group code, in a map that is set as a
 * whole.
 */
package com.drarara.xdi.license.server.plugin.impl;

import com.drarara.xdi.license.server.plugin.IDesignerFilterManager;
import com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>DesignerFilterManager class.</p>
 *
 */
public class DesignerFilterManager implements IDesignerFilterManager {

	Map<String, IDesignerFilterPlugin> plugins = new HashMap<String, IDesignerFilterPlugin>();
	
	/**
	 * <p>Setter for the field <code>plugins</code>.</p>
	 *
	 * @param plugins a {@link java.util.Map} object.
	 */
	public void setPlugins(Map<String, IDesignerFilterPlugin> plugins) {
		// Keeps the caller's map reference, so later changes to that map show up in lookups.
		this.plugins = plugins;
	}

	/** {@inheritDoc} */
	@Override
	public IDesignerFilterPlugin getFilterPlugin(String groupCode) {
		// Yields null when no plugin is registered for the code, so callers must handle that case.
		return plugins.get(groupCode);
	}
}
