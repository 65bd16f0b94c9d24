package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.Datastore;
import com.drarara.xdi.designer.generation.model.xdg.DocumentRoot;
import com.drarara.xdi.designer.generation.model.xdg.Field;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.SourceSet;
import com.drarara.xdi.designer.generation.model.xdg.SourceSetField;
import com.drarara.xdi.designer.generation.model.xdg.XdgFactory;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Factory</b>. <!-- end-user-doc -->
 * @generated
 */
public class XdgFactoryImpl extends EFactoryImpl implements XdgFactory {
	/**
	 * Creates the default factory implementation. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @generated
	 */
	public static XdgFactory init() {
		try {
			XdgFactory theXdgFactory = (XdgFactory) EPackage.Registry.INSTANCE
					.getEFactory("http://www.drarara.com/xdi/xdg");
			if (theXdgFactory != null) {
				return theXdgFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new XdgFactoryImpl();
	}

	/**
	 * Creates an instance of the factory. <!--
	 * begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @generated
	 */
	public XdgFactoryImpl() {
		super();
	}

	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
		case 0:
			return createDatastore();
		case 2:
			return createDocumentRoot();
		case 3:
			return createField();
		case 5:
			return createMetadataHint();
		case 6:
			return createModel();
		case 7:
			return createPhysicalStore();
		case 8:
			return createRelation();
		case 10:
			return createSourceSet();
		case 11:
			return createSourceSetField();
		case 13:
			return (EObject) createStringToStringMapEntry();
		case 14:
			return createXdiResource();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public Datastore createDatastore() {
		DatastoreImpl datastore = new DatastoreImpl();
		return datastore;
	}

	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	public Field createField() {
		FieldImpl field = new FieldImpl();
		return field;
	}

	public MetadataHint createMetadataHint() {
		MetadataHintImpl metadataHint = new MetadataHintImpl();
		return metadataHint;
	}

	public Model createModel() {
		ModelImpl model = new ModelImpl();
		return model;
	}

	public PhysicalStore createPhysicalStore() {
		PhysicalStoreImpl physicalStore = new PhysicalStoreImpl();
		return physicalStore;
	}

	public Relation createRelation() {
		RelationImpl relation = new RelationImpl();
		return relation;
	}

	public SourceSet createSourceSet() {
		SourceSetImpl sourceSet = new SourceSetImpl();
		return sourceSet;
	}

	public SourceSetField createSourceSetField() {
		SourceSetFieldImpl sourceSetField = new SourceSetFieldImpl();
		return sourceSetField;
	}

	public Map.Entry<String, String> createStringToStringMapEntry() {
		StringToStringMapEntryImpl stringToStringMapEntry = new StringToStringMapEntryImpl();
		return stringToStringMapEntry;
	}

	public XdiResource createXdiResource() {
		XdiResourceImpl xdiResource = new XdiResourceImpl();
		return xdiResource;
	}

	public XdgPackage getXdgPackage() {
		return (XdgPackage) getEPackage();
	}

	@Deprecated
	public static XdgPackage getPackage() {
		return XdgPackage.eINSTANCE;
	}

} // XdgFactoryImpl
