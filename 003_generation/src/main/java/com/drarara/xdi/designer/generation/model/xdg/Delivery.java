package com.drarara.xdi.designer.generation.model.xdg;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Delivery</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getDelivery()
 * @model abstract="true"
 * @generated
 */
public interface Delivery extends Item {
} // Delivery
