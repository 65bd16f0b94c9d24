package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Statistic</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getStatistic()
 * @model abstract="true"
 * @generated
 */
public interface Statistic extends EObject {
} // Statistic
