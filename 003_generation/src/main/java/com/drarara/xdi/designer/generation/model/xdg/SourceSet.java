package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.common.util.EList;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>SourceSet</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getSourceSet()
 * @model
 * @generated
 */
public interface SourceSet extends Item {
	/**
	 * Returns the value of the '<em><b>ModelId</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getModelId();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.SourceSet#getModelId <em>ModelId</em>}' attribute.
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
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.SourceSet#getName <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the fields of the SourceSet (containment).
	 * @model containment="true"
	 * @generated
	 */
	EList<SourceSetField> getField();

} // SourceSet
