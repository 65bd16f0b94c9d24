package com.drarara.xdi.designer.generation.model.xdg;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>XdiResource</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getXdiResource()
 * @model
 * @generated
 */
public interface XdiResource extends Item {
	/**
	 * Returns the value of the '<em><b>ModelId</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getModelId();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.XdiResource#getModelId <em>ModelId</em>}' attribute.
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
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.XdiResource#getName <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

} // XdiResource
