package com.drarara.xdi.license.server.plugin;

/**
 * <p>IDesignerFilterManager interface.</p>
 *
 */
public interface IDesignerFilterManager {

	/**
	 * <p>getFilterPlugin.</p>
	 *
	 * @param groupCode a {@link java.lang.String} object.
	 * @return a {@link com.drarara.xdi.license.server.plugin.IDesignerFilterPlugin} object.
	 */
	public IDesignerFilterPlugin getFilterPlugin(String groupCode);
	
}
