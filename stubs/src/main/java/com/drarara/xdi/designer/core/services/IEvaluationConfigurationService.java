package com.drarara.xdi.designer.core.services;

/**
 * Stand-in for the designer's IEvaluationConfigurationService (com.drarara.xdi.designer.core.services): the name of
 * the configuration (DEV, PROD, ...) that the generation evaluates the models for. The console example registers
 * com.drarara.xdi.designer.core.host.EvaluationConfiguration for it.
 */
public interface IEvaluationConfigurationService {

	String getCurrentConfigurationName();

	/**
	 * @param name the configuration to evaluate for
	 * @param notify whether the designer's views are told of the change (nothing listens here)
	 */
	void setCurrentConfigurationName(String name, boolean notify);
}
