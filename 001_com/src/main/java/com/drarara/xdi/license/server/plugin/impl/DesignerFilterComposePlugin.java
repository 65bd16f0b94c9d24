/*
 * Gathers user names from a configured list of filter plugins into one list, while the refresh
 * interval and startup logging come from the abstract base.
 */
package com.drarara.xdi.license.server.plugin.impl;

import com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>DesignerFilterComposePlugin class.</p>
 *
 */
public class DesignerFilterComposePlugin extends DesignerFilterAbstractPlugin {

	List<IDesignerFilterPlugin> filters = new ArrayList<IDesignerFilterPlugin>();
	
	/**
	 * <p>Setter for the field <code>filters</code>.</p>
	 *
	 * @param filters a {@link java.util.List} object.
	 */
	public void setFilters(List<IDesignerFilterPlugin> filters) {
		this.filters = filters;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getUserNames() throws Exception {
		List<String> userList = new ArrayList<String>(); 
		for (IDesignerFilterPlugin plugin : filters) {
			// Names are appended in list order with no deduplication, so a name from two filters
			// appears twice, and an exception from any filter aborts the whole call.
			userList.addAll(plugin.getUserNames());
		}
		return userList;
	}

}
