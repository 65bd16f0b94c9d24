/*
 * Builds staging metadata trees for a map's Query and ISerde containers whose fields carry
 * metadata nodes, and queues them to be saved. generateMdResources groups the qualifying
 * containers by their staging-area node, resolving proxies and merging entries that share a URI.
 * Each group then goes either to a generic builder, whose node types come from the map's
 * evaluator, or to a fixed schema/datastore/column layout. Both builders return a mapping from
 * each container and query field to its created node and add a deferred save to the shared
 * MdResources. Nothing is written until saveAll runs.
 */
package com.drarara.xdi.designer.generation.mapping;

import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.ISerde;
import com.zenriza.map.Map;
import com.zenriza.map.Query;
import com.zenriza.map.QueryField;
import com.zenriza.map.ref.RLogicalField;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.generation.mapping.internal.TemporaryFolderOutputURIConverter;
import com.drarara.xdi.designer.generation.mapping.internal.Utils;
import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.Element;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class StageMdGenerator {
	private Logger logger = LogManager.getLogger(StageMdGenerator.class);
	
	/**
	 * Shared by every save; a save outside the workspace replaces its URI converter, wrapping
	 * whatever converter is current at that moment.
	 */
	private ResourceSet resourceSet;
	private static final String SCHEMA = "com.torrimex.rdbms.schema";
	private static final String DATASTORE = "com.torrimex.rdbms.datastore";
	private static final String COLUMN = "com.torrimex.rdbms.column";
	
	public StageMdGenerator(ResourceSet rs){
		resourceSet = rs;
	}
	
	/**
	 * MdResources<IMetaData, MdNode> must be saved
	 *
	 */
	public static class MdResources extends HashMap<IMetaData, MdNode> {
		private static final long serialVersionUID = -6288273016442068239L;
		/**
		 * Filled by the three-argument saveMd overload, one action per generated root; transient,
		 * so Java serialization of the map leaves it out.
		 */
		private transient List<Runnable> toBeSaved = new ArrayList<>();
		/**
		 * Runs the queued saves in the order they were added; the list is not cleared, so each
		 * call saves every root again.
		 */
		public void saveAll(){
			toBeSaved.forEach(Runnable::run);
		}
	}
	
	/**
	 * Throws when a group needs the evaluator-driven layout but its field-level expression cannot
	 * be evaluated.
	 */
	public MdResources generateMdResources(Map map, boolean intoWorkspace) throws Exception {
		HashMap<MdNode, Collection<IContainer>> containersByConnections = new HashMap<MdNode, Collection<IContainer>>();
		HashMap<URI, EObject> uriMap = new HashMap<>();
		map.getContainer().stream()
			.filter(c -> c instanceof Query || c instanceof ISerde)
			.filter(this::isStageWithDataTypeDefined)
			.forEach(container -> {
			EObject obj = container.getStagingArea();
			// Keys by the proxy URI when unresolved, so a proxy and a loaded object for the same
			// target fall into one group.
			URI u = obj.eIsProxy() ? ((InternalEObject)obj).eProxyURI() : EcoreUtil.getURI(obj);
			EObject t = uriMap.get(u);
			// The first object seen for a URI becomes the canonical key object, because the
			// grouping map compares EObjects by identity.
			if(t == null){
				uriMap.put(u, obj);
			}else{
				obj = t;
			}
			Collection<IContainer> c = containersByConnections.get(obj);
			if(c == null){
				// A new group resolves a proxy through the map's resource set, and uriMap is
				// updated so later containers with this URI reach the resolved key.
				if(obj.eIsProxy() )
					obj = map.eResource().getResourceSet().getEObject(((InternalEObject)obj).eProxyURI(), true);
				uriMap.put(u, obj);
				// The staging area must be an MdNode; any other EObject fails on this cast.
				containersByConnections.put((MdNode)obj, c = new ArrayList<IContainer>());
			}
			c.add(container);
		});
		MdResources res = new MdResources();
		for(MdNode n : containersByConnections.keySet()){
			Collection<IContainer> containers = containersByConnections.get(n);
			String stagingAreaContainerLevelName  = null;
			try{
				// Only the group's first container is evaluated, and errors are swallowed; a null
				// or empty result selects the fixed RDBMS layout.
				stagingAreaContainerLevelName = map.getAPI().getMdEvaluator().evaluateStageFieldContainerLevel(containers.iterator().next());
			}catch(Exception e) {
				// ignore
			}
			HashMap<IMetaData, MdNode> createdMd;
			if(stagingAreaContainerLevelName == null || stagingAreaContainerLevelName.isEmpty())
				createdMd = _generateMdFileOldRDBMS(res, intoWorkspace, map, n, containers);
			else
				createdMd = generateMdFile(res, map, n, containers, intoWorkspace);
			res.putAll(createdMd);
		}
		return res;
	}
	
	
	/**
	 * Stops at the first QueryField that has a metadata node; containers with no fields, or with
	 * only other field kinds, are filtered out.
	 */
	private boolean isStageWithDataTypeDefined(IContainer container) {
		for(ILogicalField f : container.getLogicalField()) {
			if(f instanceof QueryField && ((QueryField)f).getMdNode() != null) {
				return true;
			}
		}
		return false;
	}


	private HashMap<IMetaData, MdNode> generateMdFile(MdResources mdResources, Map map, MdNode stagingArea, Collection<IContainer> collection, boolean intoWorkspace) throws Exception {
		String stagingAreaContainerLevelName = null;
		try{
			// Evaluated again here because the value is also used as the node type of each store
			// node.
			stagingAreaContainerLevelName = map.getAPI().getMdEvaluator().evaluateStageFieldContainerLevel(collection.iterator().next());
		}catch(Exception e) {
			// ignore
		}
		AtomicReference<String> stagingAreaFieldLevelName = new AtomicReference<String>();
		try{
			stagingAreaFieldLevelName.set(map.getAPI().getMdEvaluator().evaluateStageFieldLevel(collection.iterator().next()));
		}catch(Exception e) {
			// ignore
		}
		// The field level is required, since it becomes the node type and the attribute prefix of
		// every copied field.
		if(stagingAreaFieldLevelName.get() == null)
			throw new Exception("Missing xPath expression BUILD_STAGE_FIELD_LEVEL on the stageArea " + EcoreUtil.getURI(stagingArea));
		// When a sub-metadata parent exists it replaces the staging area, so the reference, id,
		// name and saved file name all come from that parent.
		MdNode subParent = map.getAPI().getMdEvaluator().toSubMdParent(stagingArea);
		if(subParent != null)
			stagingArea = (MdNode) subParent;
		// The root's node type comes from the first container only and is applied to the whole
		// group.
		String stagingAreaLevelDefType = map.getAPI().getMdEvaluator().getLevelDefType((IMetaData) collection.iterator().next());
		HashMap<IMetaData, MdNode> res = new HashMap<IMetaData, MdNode>();
        MdRootNode root = MdFactoryHelper.createMdRootNode(stagingAreaLevelDefType);
        root.setSubMd(true);
        root.setRef(stagingArea);
        // For example, map id "M1" and element id "X" give the root id "M1-Stage-X".
        root.setId(map.getId() + "-Stage-" + CacheHelper.extractEltID(stagingArea));
        root.setSubstituteContainer(stagingArea.eContainer());
        root.setName(CacheHelper.extractEltName(stagingArea));
        // Added after setId because createAttribute builds the attribute's id from the node id.
        createAttribute(root, "buildExpressionWithoutDelimiter", "true");
        for(IContainer q : collection){
        	MdNode store = MdFactoryHelper.createMdNode(stagingAreaContainerLevelName);
        	root.getNode().add(store);
        	normalizeId(store, q.getId());
        	store.setName(q.getAlias().toString());
        	res.put((IMetaData) q, store);
        	// A fresh counter for each container, so field prefixes restart at S1 in every store.
        	AtomicReference<Integer> counter = new AtomicReference<Integer>(1);
        	q.getLogicalField().stream()
        		.filter(f -> f instanceof QueryField)
        		.map(f -> (QueryField) f)
        		.forEach(f -> res.put(f, duplicateMdField(f, store, stagingAreaFieldLevelName.get(), counter)));
        	
        }
        // Only queued here; the file is written when MdResources.saveAll runs.
        saveMd(mdResources, root, stagingArea, map, intoWorkspace);
        return res;
	}

	private void saveMd(MdResources mdResources, MdRootNode rootNode, MdNode stagingArea, Map map, boolean intoWorkspace){
		mdResources.toBeSaved.add(() -> this.saveMd(rootNode, stagingArea, map, intoWorkspace));
	}
	
	private void saveMd(MdRootNode rootNode, MdNode stagingArea, Map map, boolean intoWorkspace){
		URI mapURI = map.eResource().getURI();
		URI mdURI = null;
		if(intoWorkspace){
	        StringBuilder buf = new StringBuilder();
			// Skips the first and last URI segments and inserts indy.build after the project
			// segment: platform:/resource/proj/maps/a.map gives /proj/indy.build/maps/<map
			// name>-ref-<staging id>.md.
			for (int i = 1; i < mapURI.segmentCount() - 1; i++) {
				buf.append('/');
				buf.append(URI.decode(mapURI.segment(i)));
				if(i == 1)
					buf.append("/indy.build");
			}
			buf.append("/" + map.getName() + "-ref-" + stagingArea.getId() + ".md");
	        mdURI = URI.createPlatformResourceURI(buf.toString(), true);
		}else{
			// Outside the workspace the path uses the map id rather than the map name.
			mdURI = URI.createPlatformPluginURI("com.zenriza.gmf.map/" + map.getId() + "-ref-" + stagingArea.getId() + ".md", true);
		}
        if(!intoWorkspace){
        	// Set before createResource so the new resource writes through the temporary-folder
        	// converter.
        	resourceSet.setURIConverter(new TemporaryFolderOutputURIConverter(resourceSet.getURIConverter()));
        }
        Resource r = resourceSet.createResource(mdURI);
        DocumentRoot docRoot = MdFactory.eINSTANCE.createDocumentRoot();
        docRoot.setNode(rootNode);
        r.getContents().add(docRoot);
		try {
			// A failed write is only logged with the map's URI; the remaining queued saves still
			// run.
			r.save(java.util.Map.of("ENCODING", StandardCharsets.UTF_8.name()));
		} catch (IOException e) {
			logger.error("Failed to serialize {}", mapURI);
		}
	}

	/**
	 * Creates a node of the given type named S<n>_<field name>, for example counter 3 and field
	 * "amount" give "S3_amount". It copies each attribute of the field's metadata node, and it
	 * attaches the new node to the store.
	 */
	private MdNode duplicateMdField(QueryField f, MdNode store, String createdMdDefType, AtomicReference<Integer> counter) {
		MdNode n = f.getMdNode();
    	MdNode field = MdFactoryHelper.createMdNode(createdMdDefType);
    	String name = String.format("S%s_%s", counter.get(), f.getName().toString());
    	counter.set(counter.get() + 1);
    	field.setName(name);
    	field.setDefType(createdMdDefType);
    	normalizeId(field, f.getId());
    	if(n != null){
	    	for(Attribute a : n.getAttribute()){
	    		Attribute copy = MdFactory.eINSTANCE.createAttribute();
	    		copy.setValue(a.getValue());
	    		copy.getValues().addAll(a.getValues());
	    		copy.setRef(a.getRef());
	    		copy.getRefs().addAll(a.getRefs());
	    		copy.getValueEntry().putAll(a.getValueEntry());
	    		// Each copied attribute's type is rebased under the new node type, using the
	    		// source attribute's technical property code.
	    		copy.setDefType(createdMdDefType + "." + a.getTechProperty().getCode());
	    		// The attribute id is hashed from the new field id plus its type, so regeneration
	    		// yields the same ids.
	    		normalizeId(copy, field.getId() + "/" + copy.getDefType());
	    		field.getAttribute().add(copy);
	    	}
	    }
    	store.getNode().add(field);
        return field;
	}

	/**
	 * Builds a fixed-type column named like duplicateMdField but passed through Utils.truncation.
	 * Size, digits and type are added only when the field has a metadata node.
	 */
	private MdNode createMdField(MdNode parentMdNode, QueryField f, AtomicReference<Integer> counter) {
    	MdNode field = MdFactoryHelper.createMdNode(COLUMN);
    	// The id must be set before createAttribute, which derives attribute ids from it.
    	normalizeId(field, f.getId());
    	parentMdNode.getNode().add(field);
    	String name = Utils.truncation(String.format("S%s_%s", counter.get(), f.getName().toString()));
    	counter.set(counter.get() + 1);
        field.setName(name);
        createAttribute(field, "name", name);
        if(f.getMdNode() != null){
	        // When a metadata node is present, the field's map reference must be an RLogicalField
	        // or this cast fails.
	        createAttribute(field, "size", ((RLogicalField)f.getMapReference()).getPrecision());
	        createAttribute(field, "digits", ((RLogicalField)f.getMapReference()).getSize());
	        createAttribute(field, "type", ((RLogicalField)f.getMapReference()).getType());
        }
        createAttribute(field, "nullable", "false");
        createAttribute(field, "autoIncrement", "false");
        createAttribute(field, "autoGenerated", "false");
        return field;
	}
	
	/**
	 * Fixed RDBMS layout: schema root, one TABLE datastore per container and column nodes, with no
	 * evaluator-supplied levels.
	 */
	private HashMap<IMetaData, MdNode> _generateMdFileOldRDBMS(MdResources mdResources, boolean intoWorkspace, Map map, MdNode stagingArea,
			Collection<IContainer> collection) {
		HashMap<IMetaData, MdNode> res = new HashMap<IMetaData, MdNode>();
        MdRootNode root = MdFactoryHelper.createMdRootNode(SCHEMA);
		MdNode subParent = map.getAPI().getMdEvaluator().toSubMdParent(stagingArea);
		if(subParent != null)
			stagingArea = (MdNode) subParent;
        root.setRef(stagingArea);
        root.setSubMd(true);
        root.setId(map.getId() + "-Stage-" + CacheHelper.extractEltID(stagingArea));
        root.setSubstituteContainer(stagingArea.eContainer());
        root.setName(CacheHelper.extractEltName(stagingArea));
        createAttribute(root, "buildExpressionWithoutDelimiter", "true");
        for(IContainer q : collection){
        	MdNode store = MdFactoryHelper.createMdNode(DATASTORE);
        	root.getNode().add(store);
        	normalizeId(store, q.getId());
        	store.setName(q.getAlias().toString());
        	// The datastore's name attribute repeats the alias used as the node name.
        	createAttribute(store, "name", q.getAlias().toString());
        	createAttribute(store, "type", "TABLE");
        	res.put((IMetaData) q, store);
        	AtomicReference<Integer> counter = new AtomicReference<Integer>(1);
        	q.getLogicalField().stream()
        		.filter(f -> f instanceof QueryField)
        		.map(f -> (QueryField) f)
        		.forEach(f -> res.put(f, createMdField(store, f, counter)));
        }
        saveMd(mdResources, root, stagingArea, map, intoWorkspace);
        return res;
	}
	
	/**
	 * The node needs its id and node type set first; for node id "abc" and code "name", the
	 * attribute type is "<node type>.name" and its id is hashed from "abc/name".
	 */
	private void createAttribute(MdNode n, String code, String value){
		Attribute attribute = MdFactory.eINSTANCE.createAttribute();
	    attribute.setDefType(n.getDefType() + "." + code);
	    normalizeId(attribute, n.getId() + "/" + code);
	    attribute.setValue(value);
		n.getAttribute().add(attribute);
	}
	
	private void normalizeId(Element e, String baseId){
		try {
			// A name-based UUID from the UTF-8 bytes gives the same id for the same base string on
			// every run; a null base id would throw here.
			e.setId(UUID.nameUUIDFromBytes(baseId.getBytes("UTF-8")).toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
}
