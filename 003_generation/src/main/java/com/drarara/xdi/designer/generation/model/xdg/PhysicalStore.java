package com.drarara.xdi.designer.generation.model.xdg;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>PhysicalStore</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getPhysicalStore()
 * @model
 * @generated
 */
public interface PhysicalStore extends Item {
	/**
	 * Returns the value of the '<em><b>ConnectionName</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getConnectionName();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.PhysicalStore#getConnectionName <em>ConnectionName</em>}' attribute.
	 * @generated
	 */
	void setConnectionName(String value);

	/**
	 * Returns the value of the '<em><b>ModelId</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getModelId();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.PhysicalStore#getModelId <em>ModelId</em>}' attribute.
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
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.PhysicalStore#getName <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>ProductCode</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getProductCode();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.PhysicalStore#getProductCode <em>ProductCode</em>}' attribute.
	 * @generated
	 */
	void setProductCode(String value);

} // PhysicalStore
