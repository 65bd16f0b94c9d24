/*
 * Builds an in-memory metadata tree for one mapping model. The tree holds the mapping resource,
 * datastores with their fields, physical stores, metadata resources, source sets with their
 * fields, and relation nodes that link them. Calls must follow a set order: setMappingResource,
 * then createDatastore for every container, then createSourceSet for a target before
 * createSourceSetField for it, and createLineage last. Each step looks up nodes that earlier steps
 * stored in the shared maps. createRootMd finally gathers every collected node under one root.
 */
package com.drarara.xdi.designer.generation.model.xdg.internal;

import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.MapPackage;
import com.zenriza.map.util.synchro.updaters.impl.FieldUpdater;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdRootNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

class Builder {

	/**
	 * Fills both the fragment and the fileId query of the root's proxy reference in createRootMd.
	 */
	private static final String TECH_ID = "UUID_TECH_XDI_HARVESTED";


	/**
	 * Definition types stamped on entity nodes; getOrCreateAttribute derives each attribute's
	 * definition type from these.
	 */
	private static final String LVL_MODEL = "com.drarara.xdi.harvest.model";
	private static final String LVL_MAPPING_RESOURCE = "com.drarara.xdi.harvest.mapping";
	private static final String LVL_MD_RESOURCE = "com.drarara.xdi.harvest.metadata";
	private static final String LVL_SOURCESET = "com.drarara.xdi.harvest.sourceset";
	private static final String LVL_SOURCESET_FIELD = "com.drarara.xdi.harvest.sourcesetfield";
	private static final String LVL_DATASTORE = "com.drarara.xdi.harvest.datastore";
	private static final String LVL_DATASTORE_FIELD = "com.drarara.xdi.harvest.datastorefield";
	private static final String LVL_STORE = "com.drarara.xdi.harvest.store";


	/**
	 * Definition types of relation nodes; each relation points to its two ends through ATT_SOURCE
	 * and ATT_TARGET references.
	 */
	private static final String LVL_SS_TO_TRG_DATASTORE_RELATION = "com.drarara.xdi.harvest.sourceSetToTargetDatastore";
	private static final String LVL_SS_DATASTORE_FIELD_MAPPING_RELATION = "com.drarara.xdi.harvest.sourceSetDatastoreFieldMapping";
	private static final String LVL_FIELD_LINEAGE_RELATION = "com.drarara.xdi.harvest.fieldLineage";
	private static final String LVL_DATASTORE_PHYSICALSTORE_RELATION = "com.drarara.xdi.harvest.dataStorePhysicalStorage";
	private static final String LVL_RESOURCEOWNER_RELATION = "com.drarara.xdi.harvest.resourceOwner";

	/**
	 * Attribute short codes; the full attribute definition type is the node's definition type, a
	 * dot, and the short code.
	 */
	private static final String ATT_MODEL_ID = "modelId";
	private static final String ATT_MODEL_NAME = "modelName";
	private static final String ATT_SOURCE = "sourceRef";
	private static final String ATT_TARGET = "targetRef";
	private static final String ATT_MDREF = "mdRef";


	/**
	 * Lookup tables that the create methods fill and later ones read. createStore and
	 * createSourceSet read datastoreNodes, createSourceSetField reads datastoreFieldNodes, and
	 * createLineage reads sourceSetFieldNodes.
	 */
	Map<IContainer, MdNode> datastoreNodes = new HashMap<>();
	Map<ILogicalField, MdNode> datastoreFieldNodes = new HashMap<>();
	Map<ILogicalField, MdNode> sourceSetFieldNodes = new HashMap<>();

	/**
	 * Store nodes kept in creation order; sourceSetPerTarget keys each source set by its target
	 * container so createSourceSetField can attach fields to it.
	 */
	List<MdNode> physicalDatastores = new ArrayList<>();
	Map<IContainer, MdNode> sourceSetPerTarget = new HashMap<>();

	/**
	 * Relation nodes collected here join the tree only in createRootMd.
	 */
	List<MdNode> datastores2PhysicalRelation = new ArrayList<>();
	List<MdNode> resourcesOwnerRelation = new ArrayList<>();
	List<MdNode> sourceSetToTargetDatastoreRelations = new ArrayList<>();
	List<MdNode> lineageRelations = new ArrayList<>();
	List<MdNode> ssFieldToDatastoreFieldRelations = new ArrayList<>();
	/**
	 * Metadata resource nodes keyed by source id, so containers whose metadata lives in the same
	 * resource share one node.
	 */
	Map<String, MdNode> mdResource = new HashMap<>();
	/**
	 * Set by setMappingResource. It is the owner end of the resource-owner relations for
	 * datastores and source sets, so it must exist before those are created.
	 */
	MdNode mapResource;

	/**
	 * Resolved once when the builder is constructed; used to turn resource URIs into source ids.
	 */
	ICacheService indexService = E4InjectorHelper.getService(ICacheService.class);



	/**
	 * The model name is the last path segment of the resource URI with its file extension trimmed,
	 * so a file named orders.ext gives orders.
	 */
	void setMappingResource(com.zenriza.map.Map model) {
		mapResource = MdFactory.eINSTANCE.createMdNode();
		mapResource.setDefType(LVL_MAPPING_RESOURCE);
		setAttribute(mapResource, ATT_MODEL_ID, indexService.getSourceId(model.eResource().getURI()));
		setAttribute(mapResource, ATT_MODEL_NAME, URIUtils.toPath(model.eResource().getURI().trimFileExtension()).lastSegment());

	}

	/**
	 * Returns the node's attribute with this short code, creating and appending one only when
	 * getAttributeByShortCode returns null, so repeated setAttribute calls overwrite rather than
	 * duplicate. For example, on a node of type com.drarara.xdi.harvest.datastore, short code
	 * modelId yields an attribute of type com.drarara.xdi.harvest.datastore.modelId.
	 */
	private Attribute getOrCreateAttribute(MdNode node, String shortCode) {
		Attribute att = node.getAttributeByShortCode(shortCode);
		if (att == null) {
			att = MdFactory.eINSTANCE.createAttribute();
			att.setDefType(String.format("%s.%s", node.getDefType(), shortCode));
			node.getAttribute().add(att);
		}
		return att;
	}

	private void setAttribute(MdNode node, String shortCode, String value) {
		Attribute att = getOrCreateAttribute(node, shortCode);
		att.setValue(value);
	}

	private void setAttributeRef(MdNode node, String shortCode, MdNode ref) {
		Attribute att = getOrCreateAttribute(node, shortCode);
		att.setRef(ref);
	}

	/**
	 * Creates a datastore node with one child per logical field, its store, and a relation marking
	 * the mapping resource as its owner.
	 */
	void createDatastore(IContainer container) {
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(LVL_DATASTORE);
		setAttribute(node, ATT_MODEL_ID, container.getId());
		setAttribute(node, ATT_MODEL_NAME, container.getAlias().toString());
		// Registered before createStore runs, because createStore reads this node back from
		// datastoreNodes as the source of the physical-store relation.
		datastoreNodes.put(container, node);
		// Field nodes become children of the datastore node and are also indexed in
		// datastoreFieldNodes for later source-set and lineage lookups.
		container.getLogicalField().forEach(field -> {
			node.getNode().add(createDatastoreField(field));
		});
		createStore(container);

		MdNode resourceOwner = MdFactory.eINSTANCE.createMdNode();
		resourceOwner.setDefType(LVL_RESOURCEOWNER_RELATION);
		setAttributeRef(resourceOwner, ATT_SOURCE, mapResource);
		setAttributeRef(resourceOwner, ATT_TARGET, node);
		resourcesOwnerRelation.add(resourceOwner);
	}

	private void createStore(IContainer container) {
		// Assumes the container is also IMetaData and that its reference is an MdNode; that MdNode
		// becomes the store's mdRef.
		EObject containerRef = ((IMetaData) container).getRef();
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(LVL_STORE);
		setAttributeRef(node, ATT_MDREF, (MdNode) containerRef);
		physicalDatastores.add(node);

		MdNode physicalRelation = MdFactory.eINSTANCE.createMdNode();
		physicalRelation.setDefType(LVL_DATASTORE_PHYSICALSTORE_RELATION);
		setAttributeRef(physicalRelation, ATT_SOURCE, datastoreNodes.get(container));
		setAttributeRef(physicalRelation, ATT_TARGET, node);
		datastores2PhysicalRelation.add(physicalRelation);

		// One metadata resource node per source id: the first container from a given resource
		// creates it, and later ones reuse it. The owner relation below links that resource to
		// this store.
		MdNode res = mdResource.computeIfAbsent(indexService.getSourceId(containerRef.eResource().getURI()), sourceId -> {
			MdNode resource = MdFactory.eINSTANCE.createMdNode();
			resource.setDefType(LVL_MD_RESOURCE);
			setAttribute(resource, ATT_MODEL_ID, sourceId);
			setAttribute(resource, ATT_MODEL_NAME, URIUtils.toPath(containerRef.eResource().getURI().trimFileExtension()).lastSegment());
			return resource;
		});

		MdNode resourceOwner = MdFactory.eINSTANCE.createMdNode();
		resourceOwner.setDefType(LVL_RESOURCEOWNER_RELATION);
		setAttributeRef(resourceOwner, ATT_SOURCE, res);
		setAttributeRef(resourceOwner, ATT_TARGET, node);
		resourcesOwnerRelation.add(resourceOwner);

	}

	/**
	 * The field id is read through the map model item id feature, and the name is the
	 * container-qualified path.
	 */
	private MdNode createDatastoreField(ILogicalField f) {
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(LVL_DATASTORE_FIELD);
		setAttributeRef(node, ATT_MDREF, (MdNode) ((IMetaData) f).getRef());
		setAttribute(node, ATT_MODEL_ID, (String) f.eGet(MapPackage.eINSTANCE.getMapModelItem_Id()));
		setAttribute(node, ATT_MODEL_NAME, getLogicalFieldFullPath(f));
		datastoreFieldNodes.put(f, node);
		return node;
	}

	/**
	 * For a Field directly inside an IContainer, the path is the container alias, a dot, and the
	 * field's full alias, so alias CUST gives CUST.<full alias>. Other fields use getFullPath as
	 * is.
	 */
	private String getLogicalFieldFullPath(ILogicalField f) {
		StringBuilder sb = new StringBuilder();
		if (f instanceof Field field) {
			EObject object = f.eContainer();
			if (object instanceof IContainer container) {
				sb.append(container.getAlias());
				sb.append(".");
			}
			sb.append(FieldUpdater.getFullAlias(field, false));
		} else {
			sb.append(f.getFullPath());
		}
		return sb.toString();
	}

	/**
	 * Source set id and name derive from the target: a target with id 42 and alias ORDERS gives id
	 * ss-42 and name Source ORDERS. The target's datastore must already exist, since its node is
	 * looked up as the relation target.
	 */
	void createSourceSet(IContainer target) {
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(LVL_SOURCESET);
		setAttribute(node, ATT_MODEL_NAME, "Source " + target.getAlias().toString());
		setAttribute(node, ATT_MODEL_ID, "ss-" + target.eGet(MapPackage.eINSTANCE.getMapModelItem_Id()));
		sourceSetPerTarget.put(target, node);

		MdNode sourceSetToTargetDatastore = MdFactory.eINSTANCE.createMdNode();
		sourceSetToTargetDatastore.setDefType(LVL_SS_TO_TRG_DATASTORE_RELATION);
		setAttributeRef(sourceSetToTargetDatastore, ATT_SOURCE, node);
		setAttributeRef(sourceSetToTargetDatastore, ATT_TARGET, datastoreNodes.get(target));
		sourceSetToTargetDatastoreRelations.add(sourceSetToTargetDatastore);

		MdNode resourceOwner = MdFactory.eINSTANCE.createMdNode();
		resourceOwner.setDefType(LVL_RESOURCEOWNER_RELATION);
		setAttributeRef(resourceOwner, ATT_SOURCE, mapResource);
		setAttributeRef(resourceOwner, ATT_TARGET, node);
		resourcesOwnerRelation.add(resourceOwner);
	}

	/**
	 * Requires createSourceSet for targetContainer first; otherwise the source set lookup is null
	 * and adding the child fails. A later call for the same source field under another target
	 * replaces its sourceSetFieldNodes entry.
	 */
	void createSourceSetField(ILogicalField srcField, IContainer targetContainer) {
		MdNode node = MdFactory.eINSTANCE.createMdNode();
		node.setDefType(LVL_SOURCESET_FIELD);
		setAttribute(node, ATT_MODEL_NAME, "Source " + getLogicalFieldFullPath(srcField));
		setAttribute(node, ATT_MODEL_ID, "ssf-" + srcField.eGet(MapPackage.eINSTANCE.getMapModelItem_Id()));
		sourceSetFieldNodes.put(srcField, node);
		MdNode sourceSetNode = sourceSetPerTarget.get(targetContainer);
		sourceSetNode.getNode().add(node);

		MdNode ffFieldToDatastoreField = MdFactory.eINSTANCE.createMdNode();
		ffFieldToDatastoreField.setDefType(LVL_SS_DATASTORE_FIELD_MAPPING_RELATION);
		setAttributeRef(ffFieldToDatastoreField, ATT_SOURCE, node);
		// The mapping relation targets the datastore field of this same source field, so the
		// source field's container must already have gone through createDatastore.
		setAttributeRef(ffFieldToDatastoreField, ATT_TARGET, datastoreFieldNodes.get(srcField));
		ssFieldToDatastoreFieldRelations.add(ffFieldToDatastoreField);

	}

	/**
	 * Links the source set field of srcField to the datastore field of mappedField; both must be
	 * created beforehand for the references to resolve.
	 */
	void createLineage(ILogicalField srcField, ILogicalField mappedField) {
		MdNode lineage = MdFactory.eINSTANCE.createMdNode();
		lineage.setDefType(LVL_FIELD_LINEAGE_RELATION);
		setAttributeRef(lineage, ATT_SOURCE, sourceSetFieldNodes.get(srcField));
		setAttributeRef(lineage, ATT_TARGET, datastoreFieldNodes.get(mappedField));
		lineageRelations.add(lineage);
	}

	/**
	 * The root id is the mapping id plus -xdg, so m1 becomes m1-xdg. Its ref is an unresolved
	 * proxy built from TECH_ID.
	 */
	MdRootNode createRootMd(String mappingId) {
		MdRootNode root = MdFactory.eINSTANCE.createMdRootNode();
		root.setId(String.format("%s-xdg", mappingId));
		AnyType proxy = XMLTypeFactory.eINSTANCE.createAnyType();
		String uri = String.format("resource.tech#%s?fileId=%s?", TECH_ID,TECH_ID);
		((InternalEObject) proxy).eSetProxyURI(URI.createURI(uri));
		root.setRef(proxy);
		root.setDefType(LVL_MODEL);

		// Resources come first, then entity nodes, then relations. Groups backed by a map come out
		// in hash order, not creation order.
		root.getNode().add(mapResource);
		root.getNode().addAll(mdResource.values());

		root.getNode().addAll(sourceSetPerTarget.values());
		root.getNode().addAll(datastoreNodes.values());
		root.getNode().addAll(physicalDatastores);

		root.getNode().addAll(sourceSetToTargetDatastoreRelations);
		root.getNode().addAll(ssFieldToDatastoreFieldRelations);
		root.getNode().addAll(lineageRelations);
		root.getNode().addAll(datastores2PhysicalRelation);
		root.getNode().addAll(resourcesOwnerRelation);

		return root;
	}


}
