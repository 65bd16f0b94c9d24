package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Session</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getSession()
 * @model abstract="true"
 * @generated
 */
public interface Session extends EObject {
	EList<Statistic> getStatistic();

	String getBeginDate();

	void setBeginDate(String value);

	String getEndDate();

	void setEndDate(String value);

	String getLaunchMode();

	void setLaunchMode(String value);

	String getSessionId();

	void setSessionId(String value);

	String getStatus();

	void setStatus(String value);

	String getUser();

	void setUser(String value);

} // Session
