package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;

/**
 * Stand-in for the designer's evaluation configuration service: the current configuration name, first the setting
 * (system property) {@value #CONFIGURATION}, by default "default", then the last one set.
 */
public class EvaluationConfiguration implements IEvaluationConfigurationService {

	public static final String CONFIGURATION = "xdi.designer.configuration";

	private volatile String current = System.getProperty(CONFIGURATION, "default");

	@Override
	public String getCurrentConfigurationName() {
		return current;
	}

	@Override
	public void setCurrentConfigurationName(String name, boolean notify) {
		current = name;
	}
}
