package com.drarara.xdi.designer.core.models;

/** Stand-in for the designer's EMFResourceOptions (com.drarara.xdi.designer.core.models): options of its resources. */
public interface EMFResourceOptions {

	/**
	 * Load option: the externalized values (%{...}% place holders) of the models are read as they are written, not
	 * replaced by the values of a configuration. The stand-in resources never replace them.
	 */
	String LOAD_OPTION_NO_EXTERNAIZATION_LOADING = "NO_EXTERNALIZATION_LOADING";
}
