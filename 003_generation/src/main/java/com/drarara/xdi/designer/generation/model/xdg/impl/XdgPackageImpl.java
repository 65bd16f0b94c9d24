package com.drarara.xdi.designer.generation.model.xdg.impl;

import com.drarara.xdi.designer.generation.model.xdg.Datastore;
import com.drarara.xdi.designer.generation.model.xdg.Delivery;
import com.drarara.xdi.designer.generation.model.xdg.DocumentRoot;
import com.drarara.xdi.designer.generation.model.xdg.Field;
import com.drarara.xdi.designer.generation.model.xdg.Item;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.Session;
import com.drarara.xdi.designer.generation.model.xdg.SourceSet;
import com.drarara.xdi.designer.generation.model.xdg.SourceSetField;
import com.drarara.xdi.designer.generation.model.xdg.Statistic;
import com.drarara.xdi.designer.generation.model.xdg.XdgFactory;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * <!-- begin-user-doc --> The xDG package, built in code. The classes are added in the order of their classifier
 * ids (0 Datastore ... 14 XdiResource), the features of each class in the order of their feature ids, the
 * inherited id of {@link Item} first. <!-- end-user-doc -->
 *
 * @generated NOT
 */
public class XdgPackageImpl extends EPackageImpl implements XdgPackage {

	private static boolean isInited = false;

	private EClass datastoreEClass;
	private EClass deliveryEClass;
	private EClass documentRootEClass;
	private EClass fieldEClass;
	private EClass itemEClass;
	private EClass metadataHintEClass;
	private EClass modelEClass;
	private EClass physicalStoreEClass;
	private EClass relationEClass;
	private EClass sessionEClass;
	private EClass sourceSetEClass;
	private EClass sourceSetFieldEClass;
	private EClass statisticEClass;
	private EClass stringToStringMapEntryEClass;
	private EClass xdiResourceEClass;

	private XdgPackageImpl() {
		super(eNS_URI, XdgFactory.eINSTANCE);
	}

	/**
	 * Creates, registers and initializes the package, once.
	 */
	public static XdgPackage init() {
		if (isInited) {
			return (XdgPackage) EPackage.Registry.INSTANCE.getEPackage(XdgPackage.eNS_URI);
		}
		Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
		XdgPackageImpl theXdgPackage = registered instanceof XdgPackageImpl ? (XdgPackageImpl) registered
				: new XdgPackageImpl();
		isInited = true;
		theXdgPackage.createPackageContents();
		theXdgPackage.freeze();
		EPackage.Registry.INSTANCE.put(XdgPackage.eNS_URI, theXdgPackage);
		return theXdgPackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);
		EcorePackage ecore = EcorePackage.eINSTANCE;
		ExtendedMetaData emd = ExtendedMetaData.INSTANCE;

		// the classes first, so that the references below can name them
		datastoreEClass = createClass("Datastore", Datastore.class, false);
		deliveryEClass = createClass("Delivery", Delivery.class, true);
		documentRootEClass = createClass("DocumentRoot", DocumentRoot.class, false);
		fieldEClass = createClass("Field", Field.class, false);
		itemEClass = createClass("Item", Item.class, true);
		itemEClass.setInterface(true);
		metadataHintEClass = createClass("MetadataHint", MetadataHint.class, false);
		modelEClass = createClass("Model", Model.class, false);
		physicalStoreEClass = createClass("PhysicalStore", PhysicalStore.class, false);
		relationEClass = createClass("Relation", Relation.class, false);
		sessionEClass = createClass("Session", Session.class, true);
		sourceSetEClass = createClass("SourceSet", SourceSet.class, false);
		sourceSetFieldEClass = createClass("SourceSetField", SourceSetField.class, false);
		statisticEClass = createClass("Statistic", Statistic.class, true);
		stringToStringMapEntryEClass = createClass("StringToStringMapEntry", Map.Entry.class, false);
		xdiResourceEClass = createClass("XdiResource", XdiResource.class, false);

		EAttribute id = attribute(itemEClass, "id");
		id.setID(true);

		for (EClass c : new EClass[] { datastoreEClass, deliveryEClass, fieldEClass, metadataHintEClass,
				physicalStoreEClass, sourceSetEClass, sourceSetFieldEClass, xdiResourceEClass }) {
			c.getESuperTypes().add(itemEClass);
		}
		attributes(datastoreEClass, "modelId", "name");
		reference(datastoreEClass, "field", fieldEClass, true, true);
		attributes(fieldEClass, "modelId", "name");
		attributes(metadataHintEClass, "name", "value");
		attributes(physicalStoreEClass, "connectionName", "modelId", "name", "productCode");
		attributes(sourceSetEClass, "modelId", "name");
		reference(sourceSetEClass, "field", sourceSetFieldEClass, true, true);
		attributes(sourceSetFieldEClass, "modelId", "name");
		attributes(xdiResourceEClass, "modelId", "name");
		attributes(stringToStringMapEntryEClass, "key", "value");

		reference(modelEClass, "delivery", deliveryEClass, true, false);
		reference(modelEClass, "mappingResource", xdiResourceEClass, true, true);
		reference(modelEClass, "metaDataResource", xdiResourceEClass, true, true);
		reference(modelEClass, "sourceSet", sourceSetEClass, true, true);
		reference(modelEClass, "dataStore", datastoreEClass, true, true);
		reference(modelEClass, "store", physicalStoreEClass, true, true);
		reference(modelEClass, "metaDataHint", metadataHintEClass, true, true);
		reference(modelEClass, "sourceSetToTargetDatastore", relationEClass, true, true);
		reference(modelEClass, "sourceSetDatastoreFieldMapping", relationEClass, true, true);
		reference(modelEClass, "fieldLineage", relationEClass, true, true);
		reference(modelEClass, "dataStorePhysicalStorage", relationEClass, true, true);
		reference(modelEClass, "resourceOwner", relationEClass, true, true);
		reference(modelEClass, "modelObjectMetadataHint", relationEClass, true, true);
		reference(modelEClass, "session", sessionEClass, true, false);

		reference(relationEClass, "source", itemEClass, false, false);
		reference(relationEClass, "target", itemEClass, false, false);

		reference(sessionEClass, "statistic", statisticEClass, true, true);
		attributes(sessionEClass, "beginDate", "endDate", "launchMode", "sessionId", "status", "user");

		// the document root of the XML form, as EMF writes it for a schema: <xdg:model> is its only element
		emd.setName(documentRootEClass, "");
		emd.setContentKind(documentRootEClass, ExtendedMetaData.MIXED_CONTENT);
		EAttribute mixed = ecoreAttribute(documentRootEClass, "mixed", ecore.getEFeatureMapEntry());
		mixed.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		emd.setName(mixed, ":mixed");
		emd.setFeatureKind(mixed, ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
		EReference prefixMap = reference(documentRootEClass, "xMLNSPrefixMap", stringToStringMapEntryEClass, true,
				true);
		prefixMap.setTransient(true);
		emd.setName(prefixMap, "xmlns:prefix");
		emd.setFeatureKind(prefixMap, ExtendedMetaData.ATTRIBUTE_FEATURE);
		EReference schemaLocation = reference(documentRootEClass, "xSISchemaLocation",
				stringToStringMapEntryEClass, true, true);
		schemaLocation.setTransient(true);
		emd.setName(schemaLocation, "xsi:schemaLocation");
		emd.setFeatureKind(schemaLocation, ExtendedMetaData.ATTRIBUTE_FEATURE);
		EReference model = reference(documentRootEClass, "model", modelEClass, true, false);
		model.setUpperBound(ETypedElementUnspecified());
		model.setVolatile(true);
		model.setTransient(true);
		model.setDerived(true);
		emd.setName(model, "model");
		emd.setNamespace(model, eNS_URI);
		emd.setFeatureKind(model, ExtendedMetaData.ELEMENT_FEATURE);
	}

	private static int ETypedElementUnspecified() {
		return org.eclipse.emf.ecore.ETypedElement.UNSPECIFIED_MULTIPLICITY;
	}

	private EClass createClass(String name, Class<?> instanceClass, boolean isAbstract) {
		EClass c = ecoreFactory.createEClass();
		c.setName(name);
		c.setInstanceClass(instanceClass);
		c.setAbstract(isAbstract);
		getEClassifiers().add(c);
		return c;
	}

	private EAttribute ecoreAttribute(EClass owner, String name, EClassifier type) {
		EAttribute a = ecoreFactory.createEAttribute();
		a.setName(name);
		a.setEType(type);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	private EAttribute attribute(EClass owner, String name) {
		return ecoreAttribute(owner, name, EcorePackage.Literals.ESTRING);
	}

	private void attributes(EClass owner, String... names) {
		for (String n : names) {
			attribute(owner, n);
		}
	}

	private EReference reference(EClass owner, String name, EClass type, boolean containment, boolean many) {
		EReference r = ecoreFactory.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		r.setResolveProxies(!containment);
		if (many) {
			r.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	private EAttribute attributeOf(EClass c, int featureId) {
		return (EAttribute) c.getEAllStructuralFeatures().get(featureId);
	}

	private EReference referenceOf(EClass c, int featureId) {
		return (EReference) c.getEAllStructuralFeatures().get(featureId);
	}

	public EClass getDatastore() {
		return datastoreEClass;
	}

	public EAttribute getDatastore_ModelId() {
		return attributeOf(datastoreEClass, DATASTORE__MODEL_ID);
	}

	public EAttribute getDatastore_Name() {
		return attributeOf(datastoreEClass, DATASTORE__NAME);
	}

	public EReference getDatastore_Field() {
		return referenceOf(datastoreEClass, DATASTORE__FIELD);
	}

	public EClass getDelivery() {
		return deliveryEClass;
	}

	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	public EAttribute getDocumentRoot_Mixed() {
		return attributeOf(documentRootEClass, DOCUMENT_ROOT__MIXED);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return referenceOf(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return referenceOf(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
	}

	public EReference getDocumentRoot_Model() {
		return referenceOf(documentRootEClass, DOCUMENT_ROOT__MODEL);
	}

	public EClass getField() {
		return fieldEClass;
	}

	public EAttribute getField_ModelId() {
		return attributeOf(fieldEClass, FIELD__MODEL_ID);
	}

	public EAttribute getField_Name() {
		return attributeOf(fieldEClass, FIELD__NAME);
	}

	public EClass getItem() {
		return itemEClass;
	}

	public EAttribute getItem_Id() {
		return attributeOf(itemEClass, ITEM__ID);
	}

	public EClass getMetadataHint() {
		return metadataHintEClass;
	}

	public EAttribute getMetadataHint_Name() {
		return attributeOf(metadataHintEClass, METADATA_HINT__NAME);
	}

	public EAttribute getMetadataHint_Value() {
		return attributeOf(metadataHintEClass, METADATA_HINT__VALUE);
	}

	public EClass getModel() {
		return modelEClass;
	}

	public EReference getModel_Delivery() {
		return referenceOf(modelEClass, MODEL__DELIVERY);
	}

	public EReference getModel_MappingResource() {
		return referenceOf(modelEClass, MODEL__MAPPING_RESOURCE);
	}

	public EReference getModel_MetaDataResource() {
		return referenceOf(modelEClass, MODEL__META_DATA_RESOURCE);
	}

	public EReference getModel_SourceSet() {
		return referenceOf(modelEClass, MODEL__SOURCE_SET);
	}

	public EReference getModel_DataStore() {
		return referenceOf(modelEClass, MODEL__DATA_STORE);
	}

	public EReference getModel_Store() {
		return referenceOf(modelEClass, MODEL__STORE);
	}

	public EReference getModel_MetaDataHint() {
		return referenceOf(modelEClass, MODEL__META_DATA_HINT);
	}

	public EReference getModel_SourceSetToTargetDatastore() {
		return referenceOf(modelEClass, MODEL__SOURCE_SET_TO_TARGET_DATASTORE);
	}

	public EReference getModel_SourceSetDatastoreFieldMapping() {
		return referenceOf(modelEClass, MODEL__SOURCE_SET_DATASTORE_FIELD_MAPPING);
	}

	public EReference getModel_FieldLineage() {
		return referenceOf(modelEClass, MODEL__FIELD_LINEAGE);
	}

	public EReference getModel_DataStorePhysicalStorage() {
		return referenceOf(modelEClass, MODEL__DATA_STORE_PHYSICAL_STORAGE);
	}

	public EReference getModel_ResourceOwner() {
		return referenceOf(modelEClass, MODEL__RESOURCE_OWNER);
	}

	public EReference getModel_ModelObjectMetadataHint() {
		return referenceOf(modelEClass, MODEL__MODEL_OBJECT_METADATA_HINT);
	}

	public EReference getModel_Session() {
		return referenceOf(modelEClass, MODEL__SESSION);
	}

	public EClass getPhysicalStore() {
		return physicalStoreEClass;
	}

	public EAttribute getPhysicalStore_ConnectionName() {
		return attributeOf(physicalStoreEClass, PHYSICAL_STORE__CONNECTION_NAME);
	}

	public EAttribute getPhysicalStore_ModelId() {
		return attributeOf(physicalStoreEClass, PHYSICAL_STORE__MODEL_ID);
	}

	public EAttribute getPhysicalStore_Name() {
		return attributeOf(physicalStoreEClass, PHYSICAL_STORE__NAME);
	}

	public EAttribute getPhysicalStore_ProductCode() {
		return attributeOf(physicalStoreEClass, PHYSICAL_STORE__PRODUCT_CODE);
	}

	public EClass getRelation() {
		return relationEClass;
	}

	public EReference getRelation_Source() {
		return referenceOf(relationEClass, RELATION__SOURCE);
	}

	public EReference getRelation_Target() {
		return referenceOf(relationEClass, RELATION__TARGET);
	}

	public EClass getSession() {
		return sessionEClass;
	}

	public EReference getSession_Statistic() {
		return referenceOf(sessionEClass, SESSION__STATISTIC);
	}

	public EAttribute getSession_BeginDate() {
		return attributeOf(sessionEClass, SESSION__BEGIN_DATE);
	}

	public EAttribute getSession_EndDate() {
		return attributeOf(sessionEClass, SESSION__END_DATE);
	}

	public EAttribute getSession_LaunchMode() {
		return attributeOf(sessionEClass, SESSION__LAUNCH_MODE);
	}

	public EAttribute getSession_SessionId() {
		return attributeOf(sessionEClass, SESSION__SESSION_ID);
	}

	public EAttribute getSession_Status() {
		return attributeOf(sessionEClass, SESSION__STATUS);
	}

	public EAttribute getSession_User() {
		return attributeOf(sessionEClass, SESSION__USER);
	}

	public EClass getSourceSet() {
		return sourceSetEClass;
	}

	public EAttribute getSourceSet_ModelId() {
		return attributeOf(sourceSetEClass, SOURCE_SET__MODEL_ID);
	}

	public EAttribute getSourceSet_Name() {
		return attributeOf(sourceSetEClass, SOURCE_SET__NAME);
	}

	public EReference getSourceSet_Field() {
		return referenceOf(sourceSetEClass, SOURCE_SET__FIELD);
	}

	public EClass getSourceSetField() {
		return sourceSetFieldEClass;
	}

	public EAttribute getSourceSetField_ModelId() {
		return attributeOf(sourceSetFieldEClass, SOURCE_SET_FIELD__MODEL_ID);
	}

	public EAttribute getSourceSetField_Name() {
		return attributeOf(sourceSetFieldEClass, SOURCE_SET_FIELD__NAME);
	}

	public EClass getStatistic() {
		return statisticEClass;
	}

	public EClass getStringToStringMapEntry() {
		return stringToStringMapEntryEClass;
	}

	public EAttribute getStringToStringMapEntry_Key() {
		return attributeOf(stringToStringMapEntryEClass, STRING_TO_STRING_MAP_ENTRY__KEY);
	}

	public EAttribute getStringToStringMapEntry_Value() {
		return attributeOf(stringToStringMapEntryEClass, STRING_TO_STRING_MAP_ENTRY__VALUE);
	}

	public EClass getXdiResource() {
		return xdiResourceEClass;
	}

	public EAttribute getXdiResource_ModelId() {
		return attributeOf(xdiResourceEClass, XDI_RESOURCE__MODEL_ID);
	}

	public EAttribute getXdiResource_Name() {
		return attributeOf(xdiResourceEClass, XDI_RESOURCE__NAME);
	}

	public XdgFactory getXdgFactory() {
		return (XdgFactory) getEFactoryInstance();
	}

} // XdgPackageImpl
