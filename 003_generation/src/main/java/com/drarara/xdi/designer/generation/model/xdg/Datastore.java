package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.common.util.EList;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Datastore</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getDatastore()
 * @model
 * @generated
 */
public interface Datastore extends Item {
	/**
	 * Returns the value of the '<em><b>ModelId</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getModelId();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.Datastore#getModelId <em>ModelId</em>}' attribute.
	 * @generated
	 */
	void setModelId(String value);

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.Datastore#getName <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the fields of the Datastore (containment).
	 * @model containment="true"
	 * @generated
	 */
	EList<Field> getField();

} // Datastore
