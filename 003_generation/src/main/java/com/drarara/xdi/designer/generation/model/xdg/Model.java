package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Model</b></em>': the items and relations harvested from the
 * mappings of a delivery (xDG lineage).
 * <!-- end-user-doc -->
 *
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage#getModel()
 * @model
 * @generated
 */
public interface Model extends EObject {
	Delivery getDelivery();

	void setDelivery(Delivery value);

	EList<XdiResource> getMappingResource();

	EList<XdiResource> getMetaDataResource();

	EList<SourceSet> getSourceSet();

	EList<Datastore> getDataStore();

	EList<PhysicalStore> getStore();

	EList<MetadataHint> getMetaDataHint();

	EList<Relation> getSourceSetToTargetDatastore();

	EList<Relation> getSourceSetDatastoreFieldMapping();

	EList<Relation> getFieldLineage();

	EList<Relation> getDataStorePhysicalStorage();

	EList<Relation> getResourceOwner();

	EList<Relation> getModelObjectMetadataHint();

	Session getSession();

	void setSession(Session value);

} // Model
