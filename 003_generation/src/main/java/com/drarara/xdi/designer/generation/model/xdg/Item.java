package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Item</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getItem()
 * @model interface="true" abstract="true"
 * @generated
 */
public interface Item extends EObject {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute, the identifier of the item in its xDG model.
	 * @model id="true"
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link com.drarara.xdi.designer.generation.model.xdg.Item#getId <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(String value);

} // Item
