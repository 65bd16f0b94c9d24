package com.drarara.xdi.designer.generation.model.xdg;

import java.util.Map;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model. It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgPackage
 * @generated
 */
public interface XdgFactory extends EFactory {
	XdgFactory eINSTANCE = com.drarara.xdi.designer.generation.model.xdg.impl.XdgFactoryImpl.init();

	Datastore createDatastore();

	DocumentRoot createDocumentRoot();

	Field createField();

	MetadataHint createMetadataHint();

	Model createModel();

	PhysicalStore createPhysicalStore();

	Relation createRelation();

	SourceSet createSourceSet();

	SourceSetField createSourceSetField();

	Map.Entry<String, String> createStringToStringMapEntry();

	XdiResource createXdiResource();

	XdgPackage getXdgPackage();

} // XdgFactory
