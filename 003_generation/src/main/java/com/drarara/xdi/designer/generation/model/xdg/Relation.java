package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Relation</b></em>': a directed relation between two items.
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getRelation()
 * @model
 * @generated
 */
public interface Relation extends EObject {
	Item getSource();

	void setSource(Item value);

	Item getTarget();

	void setTarget(Item value);

} // Relation
