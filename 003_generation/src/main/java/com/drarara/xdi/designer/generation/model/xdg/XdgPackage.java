package com.drarara.xdi.designer.generation.model.xdg;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> of the xDG model (data lineage harvested from the mappings): its classes, their features
 * and the ids that the impl and util classes use. The package is built in code by {@link com.drarara.xdi.designer.generation.model.xdg.impl.XdgPackageImpl}.
 * <!-- end-user-doc -->
 * @see com.drarara.xdi.designer.generation.model.xdg.XdgFactory
 * @model kind="package"
 * @generated
 */
public interface XdgPackage extends EPackage {
	String eNAME = "xdg";

	String eNS_URI = "http://www.drarara.com/xdi/xdg";

	String eNS_PREFIX = "xdg";

	XdgPackage eINSTANCE = com.drarara.xdi.designer.generation.model.xdg.impl.XdgPackageImpl.init();

	int DATASTORE = 0;
	int DATASTORE__ID = 0;
	int DATASTORE__MODEL_ID = 1;
	int DATASTORE__NAME = 2;
	int DATASTORE__FIELD = 3;
	int DATASTORE_FEATURE_COUNT = 4;

	int DELIVERY = 1;
	int DELIVERY__ID = 0;
	int DELIVERY_FEATURE_COUNT = 1;

	int DOCUMENT_ROOT = 2;
	int DOCUMENT_ROOT__MIXED = 0;
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;
	int DOCUMENT_ROOT__MODEL = 3;
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	int FIELD = 3;
	int FIELD__ID = 0;
	int FIELD__MODEL_ID = 1;
	int FIELD__NAME = 2;
	int FIELD_FEATURE_COUNT = 3;

	int ITEM = 4;
	int ITEM__ID = 0;
	int ITEM_FEATURE_COUNT = 1;

	int METADATA_HINT = 5;
	int METADATA_HINT__ID = 0;
	int METADATA_HINT__NAME = 1;
	int METADATA_HINT__VALUE = 2;
	int METADATA_HINT_FEATURE_COUNT = 3;

	int MODEL = 6;
	int MODEL__DELIVERY = 0;
	int MODEL__MAPPING_RESOURCE = 1;
	int MODEL__META_DATA_RESOURCE = 2;
	int MODEL__SOURCE_SET = 3;
	int MODEL__DATA_STORE = 4;
	int MODEL__STORE = 5;
	int MODEL__META_DATA_HINT = 6;
	int MODEL__SOURCE_SET_TO_TARGET_DATASTORE = 7;
	int MODEL__SOURCE_SET_DATASTORE_FIELD_MAPPING = 8;
	int MODEL__FIELD_LINEAGE = 9;
	int MODEL__DATA_STORE_PHYSICAL_STORAGE = 10;
	int MODEL__RESOURCE_OWNER = 11;
	int MODEL__MODEL_OBJECT_METADATA_HINT = 12;
	int MODEL__SESSION = 13;
	int MODEL_FEATURE_COUNT = 14;

	int PHYSICAL_STORE = 7;
	int PHYSICAL_STORE__ID = 0;
	int PHYSICAL_STORE__CONNECTION_NAME = 1;
	int PHYSICAL_STORE__MODEL_ID = 2;
	int PHYSICAL_STORE__NAME = 3;
	int PHYSICAL_STORE__PRODUCT_CODE = 4;
	int PHYSICAL_STORE_FEATURE_COUNT = 5;

	int RELATION = 8;
	int RELATION__SOURCE = 0;
	int RELATION__TARGET = 1;
	int RELATION_FEATURE_COUNT = 2;

	int SESSION = 9;
	int SESSION__STATISTIC = 0;
	int SESSION__BEGIN_DATE = 1;
	int SESSION__END_DATE = 2;
	int SESSION__LAUNCH_MODE = 3;
	int SESSION__SESSION_ID = 4;
	int SESSION__STATUS = 5;
	int SESSION__USER = 6;
	int SESSION_FEATURE_COUNT = 7;

	int SOURCE_SET = 10;
	int SOURCE_SET__ID = 0;
	int SOURCE_SET__MODEL_ID = 1;
	int SOURCE_SET__NAME = 2;
	int SOURCE_SET__FIELD = 3;
	int SOURCE_SET_FEATURE_COUNT = 4;

	int SOURCE_SET_FIELD = 11;
	int SOURCE_SET_FIELD__ID = 0;
	int SOURCE_SET_FIELD__MODEL_ID = 1;
	int SOURCE_SET_FIELD__NAME = 2;
	int SOURCE_SET_FIELD_FEATURE_COUNT = 3;

	int STATISTIC = 12;
	int STATISTIC_FEATURE_COUNT = 0;

	int STRING_TO_STRING_MAP_ENTRY = 13;
	int STRING_TO_STRING_MAP_ENTRY__KEY = 0;
	int STRING_TO_STRING_MAP_ENTRY__VALUE = 1;
	int STRING_TO_STRING_MAP_ENTRY_FEATURE_COUNT = 2;

	int XDI_RESOURCE = 14;
	int XDI_RESOURCE__ID = 0;
	int XDI_RESOURCE__MODEL_ID = 1;
	int XDI_RESOURCE__NAME = 2;
	int XDI_RESOURCE_FEATURE_COUNT = 3;

	EClass getDatastore();

	EAttribute getDatastore_ModelId();

	EAttribute getDatastore_Name();

	EReference getDatastore_Field();

	EClass getDelivery();

	EClass getDocumentRoot();

	EAttribute getDocumentRoot_Mixed();

	EReference getDocumentRoot_XMLNSPrefixMap();

	EReference getDocumentRoot_XSISchemaLocation();

	EReference getDocumentRoot_Model();

	EClass getField();

	EAttribute getField_ModelId();

	EAttribute getField_Name();

	EClass getItem();

	EAttribute getItem_Id();

	EClass getMetadataHint();

	EAttribute getMetadataHint_Name();

	EAttribute getMetadataHint_Value();

	EClass getModel();

	EReference getModel_Delivery();

	EReference getModel_MappingResource();

	EReference getModel_MetaDataResource();

	EReference getModel_SourceSet();

	EReference getModel_DataStore();

	EReference getModel_Store();

	EReference getModel_MetaDataHint();

	EReference getModel_SourceSetToTargetDatastore();

	EReference getModel_SourceSetDatastoreFieldMapping();

	EReference getModel_FieldLineage();

	EReference getModel_DataStorePhysicalStorage();

	EReference getModel_ResourceOwner();

	EReference getModel_ModelObjectMetadataHint();

	EReference getModel_Session();

	EClass getPhysicalStore();

	EAttribute getPhysicalStore_ConnectionName();

	EAttribute getPhysicalStore_ModelId();

	EAttribute getPhysicalStore_Name();

	EAttribute getPhysicalStore_ProductCode();

	EClass getRelation();

	EReference getRelation_Source();

	EReference getRelation_Target();

	EClass getSession();

	EReference getSession_Statistic();

	EAttribute getSession_BeginDate();

	EAttribute getSession_EndDate();

	EAttribute getSession_LaunchMode();

	EAttribute getSession_SessionId();

	EAttribute getSession_Status();

	EAttribute getSession_User();

	EClass getSourceSet();

	EAttribute getSourceSet_ModelId();

	EAttribute getSourceSet_Name();

	EReference getSourceSet_Field();

	EClass getSourceSetField();

	EAttribute getSourceSetField_ModelId();

	EAttribute getSourceSetField_Name();

	EClass getStatistic();

	EClass getStringToStringMapEntry();

	EAttribute getStringToStringMapEntry_Key();

	EAttribute getStringToStringMapEntry_Value();

	EClass getXdiResource();

	EAttribute getXdiResource_ModelId();

	EAttribute getXdiResource_Name();

	XdgFactory getXdgFactory();

	/**
	 * <!-- begin-user-doc --> Defines literals for the meta objects of the model. <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		EClass DATASTORE = eINSTANCE.getDatastore();
		EAttribute DATASTORE__MODEL_ID = eINSTANCE.getDatastore_ModelId();
		EAttribute DATASTORE__NAME = eINSTANCE.getDatastore_Name();
		EReference DATASTORE__FIELD = eINSTANCE.getDatastore_Field();

		EClass DELIVERY = eINSTANCE.getDelivery();

		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();
		EReference DOCUMENT_ROOT__MODEL = eINSTANCE.getDocumentRoot_Model();

		EClass FIELD = eINSTANCE.getField();
		EAttribute FIELD__MODEL_ID = eINSTANCE.getField_ModelId();
		EAttribute FIELD__NAME = eINSTANCE.getField_Name();

		EClass ITEM = eINSTANCE.getItem();
		EAttribute ITEM__ID = eINSTANCE.getItem_Id();

		EClass METADATA_HINT = eINSTANCE.getMetadataHint();
		EAttribute METADATA_HINT__NAME = eINSTANCE.getMetadataHint_Name();
		EAttribute METADATA_HINT__VALUE = eINSTANCE.getMetadataHint_Value();

		EClass MODEL = eINSTANCE.getModel();
		EReference MODEL__DELIVERY = eINSTANCE.getModel_Delivery();
		EReference MODEL__MAPPING_RESOURCE = eINSTANCE.getModel_MappingResource();
		EReference MODEL__META_DATA_RESOURCE = eINSTANCE.getModel_MetaDataResource();
		EReference MODEL__SOURCE_SET = eINSTANCE.getModel_SourceSet();
		EReference MODEL__DATA_STORE = eINSTANCE.getModel_DataStore();
		EReference MODEL__STORE = eINSTANCE.getModel_Store();
		EReference MODEL__META_DATA_HINT = eINSTANCE.getModel_MetaDataHint();
		EReference MODEL__SOURCE_SET_TO_TARGET_DATASTORE = eINSTANCE.getModel_SourceSetToTargetDatastore();
		EReference MODEL__SOURCE_SET_DATASTORE_FIELD_MAPPING = eINSTANCE.getModel_SourceSetDatastoreFieldMapping();
		EReference MODEL__FIELD_LINEAGE = eINSTANCE.getModel_FieldLineage();
		EReference MODEL__DATA_STORE_PHYSICAL_STORAGE = eINSTANCE.getModel_DataStorePhysicalStorage();
		EReference MODEL__RESOURCE_OWNER = eINSTANCE.getModel_ResourceOwner();
		EReference MODEL__MODEL_OBJECT_METADATA_HINT = eINSTANCE.getModel_ModelObjectMetadataHint();
		EReference MODEL__SESSION = eINSTANCE.getModel_Session();

		EClass PHYSICAL_STORE = eINSTANCE.getPhysicalStore();
		EAttribute PHYSICAL_STORE__CONNECTION_NAME = eINSTANCE.getPhysicalStore_ConnectionName();
		EAttribute PHYSICAL_STORE__MODEL_ID = eINSTANCE.getPhysicalStore_ModelId();
		EAttribute PHYSICAL_STORE__NAME = eINSTANCE.getPhysicalStore_Name();
		EAttribute PHYSICAL_STORE__PRODUCT_CODE = eINSTANCE.getPhysicalStore_ProductCode();

		EClass RELATION = eINSTANCE.getRelation();
		EReference RELATION__SOURCE = eINSTANCE.getRelation_Source();
		EReference RELATION__TARGET = eINSTANCE.getRelation_Target();

		EClass SESSION = eINSTANCE.getSession();
		EReference SESSION__STATISTIC = eINSTANCE.getSession_Statistic();
		EAttribute SESSION__BEGIN_DATE = eINSTANCE.getSession_BeginDate();
		EAttribute SESSION__END_DATE = eINSTANCE.getSession_EndDate();
		EAttribute SESSION__LAUNCH_MODE = eINSTANCE.getSession_LaunchMode();
		EAttribute SESSION__SESSION_ID = eINSTANCE.getSession_SessionId();
		EAttribute SESSION__STATUS = eINSTANCE.getSession_Status();
		EAttribute SESSION__USER = eINSTANCE.getSession_User();

		EClass SOURCE_SET = eINSTANCE.getSourceSet();
		EAttribute SOURCE_SET__MODEL_ID = eINSTANCE.getSourceSet_ModelId();
		EAttribute SOURCE_SET__NAME = eINSTANCE.getSourceSet_Name();
		EReference SOURCE_SET__FIELD = eINSTANCE.getSourceSet_Field();

		EClass SOURCE_SET_FIELD = eINSTANCE.getSourceSetField();
		EAttribute SOURCE_SET_FIELD__MODEL_ID = eINSTANCE.getSourceSetField_ModelId();
		EAttribute SOURCE_SET_FIELD__NAME = eINSTANCE.getSourceSetField_Name();

		EClass STATISTIC = eINSTANCE.getStatistic();

		EClass STRING_TO_STRING_MAP_ENTRY = eINSTANCE.getStringToStringMapEntry();
		EAttribute STRING_TO_STRING_MAP_ENTRY__KEY = eINSTANCE.getStringToStringMapEntry_Key();
		EAttribute STRING_TO_STRING_MAP_ENTRY__VALUE = eINSTANCE.getStringToStringMapEntry_Value();

		EClass XDI_RESOURCE = eINSTANCE.getXdiResource();
		EAttribute XDI_RESOURCE__MODEL_ID = eINSTANCE.getXdiResource_ModelId();
		EAttribute XDI_RESOURCE__NAME = eINSTANCE.getXdiResource_Name();

	}

} // XdgPackage
