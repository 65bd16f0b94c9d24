package com.drarara.xdi.license.server.plugin.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>DesignerFilterSimplePlugin class.</p>
 *
 */
public class DesignerFilterSimplePlugin extends DesignerFilterAbstractPlugin  {

	private List<String> userNames = new ArrayList<String>();

	/**
	 * <p>Setter for the field <code>userNames</code>.</p>
	 *
	 * @param userNames a {@link java.util.List} object.
	 */
	public void setUserNames(List<String> userNames) {
		this.userNames = userNames;
	}
	
	/** {@inheritDoc} */
	@Override
	public List<String> getUserNames() {
		// Returns the held list itself, not a copy, so callers' changes persist. After
		// setUserNames(null) this returns null.
		return userNames;
	}

}
