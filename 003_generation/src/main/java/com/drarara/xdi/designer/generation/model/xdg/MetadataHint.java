package com.drarara.xdi.designer.generation.model.xdg;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>MetadataHint</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getMetadataHint()
 * @model
 * @generated
 */
public interface MetadataHint extends Item {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.MetadataHint#getName <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getValue();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.MetadataHint#getValue <em>Value</em>}' attribute.
	 * @generated
	 */
	void setValue(String value);

} // MetadataHint
