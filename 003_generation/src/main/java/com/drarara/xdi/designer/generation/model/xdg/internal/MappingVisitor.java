/*
 * Walks a mapping model to find which containers and fields feed each source set, then has Builder
 * turn them into a metadata tree and saves it as a resource. createMdResource is the entry point.
 * visit fills ssInfo and involvedContainers, createMd replays them into the builder in the order
 * it needs, and the root is written to the built XDG file. State collects in the fields across
 * calls.
 */
package com.drarara.xdi.designer.generation.model.xdg.internal;

import com.zenriza.map.Clause;
import com.zenriza.map.DataSet;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.Map;
import com.zenriza.map.ref.RClause;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RMap;
import com.zenriza.map.ref.RSourceSet;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;

public class MappingVisitor {

	/**
	 * One record per source set: its target container, the ordered set of source fields it reads,
	 * and for each source field the target fields it maps to. Every container it touches is added
	 * to the outer involvedContainers.
	 */
	class SourceInfo {

		IContainer target;
		Set<ILogicalField> srcFields = new LinkedHashSet<>();
		java.util.Map<ILogicalField, Collection<ILogicalField>> mappedFieldPerSrc = new HashMap<>();

		SourceInfo(IContainer target) {
			this.target = target;
			addInvolvedContainer(target);
		}

		/**
		 * Keyed by source, so one source feeding two targets gives one entry with two targets.
		 * Adding the source to srcFields ensures it gets a source set field before lineage is
		 * built.
		 */
		void addMappedField(ILogicalField trg, ILogicalField src) {
			mappedFieldPerSrc.computeIfAbsent(src, k -> new HashSet<>()).add(trg);
			addSrcField(src);
			// These casts assume fields sit directly inside an IContainer.
			addInvolvedContainer((IContainer) trg.eContainer());
			addInvolvedContainer((IContainer) src.eContainer());
		}

		void addSrcField(ILogicalField field) {
			srcFields.add(field);
			addInvolvedContainer((IContainer) field.eContainer());
		}

		private void addInvolvedContainer(IContainer c) {
			involvedContainers.add(c);
		}
	}

	/**
	 * involvedContainers is a set, so each container gets one datastore even when several source
	 * sets share it.
	 */
	List<SourceInfo> ssInfo = new ArrayList<>();
	Collection<IContainer> involvedContainers = new HashSet<>();

	Builder builder = new Builder();

	private void visit(Map map) {

		builder.setMappingResource(map);

		RMap mapRef = (RMap) map.getMapReference();
		List<RSourceSet> sourceSets = mapRef.getSourceSetRef();

		for (RSourceSet sourceSet : sourceSets) {
			// Only the first container model of the target set is used as the target.
			IContainer target = (IContainer) sourceSet.getTargetSet().getContainerModel().get(0);
			involvedContainers.add(target);
			SourceInfo info = new SourceInfo(target);
			ssInfo.add(info);

			// Lineage comes from mapped target fields: the resolved source references of each
			// non-blank expression that are logical fields become source fields of this set.
			target.getLogicalField().stream()
					.filter(ILogicalField::isMapped)
					.forEach(f -> {
						f.getExpression().stream()
								.filter(e -> !e.getExpression().trim().isEmpty())
								.flatMap(e -> ((RExpression) e.getMapReference()).getRealSourceRef().stream())
								.filter(i -> i.getDataModel() instanceof ILogicalField)
								.map(i -> (ILogicalField) i.getDataModel())
								.forEach(i -> info.addMappedField(f, i));
					});

			// Filter, join and operator clauses add source fields without lineage, since they read
			// fields but map none.
			for (DataSet ds : sourceSet.getDataSet()) {
				Stream<Clause> clauses = Stream.of(ds.getFilter().stream(), ds.getJoin().stream(), ds.getOperator().stream())
						.flatMap(c -> c);
				clauses.filter(e -> !e.getExpression().trim().isEmpty())
				.flatMap(e -> ((RClause) e.getMapReference()).getRealSourceRef().stream())
				.filter(i -> i.getDataModel() instanceof ILogicalField)
				.map(i -> (ILogicalField) i.getDataModel())
				.forEach(info::addSrcField);
			}
		}
	}

	private void createMd() {

		// Datastores come first because source sets, source set fields and their relations look up
		// datastore and field nodes.
		involvedContainers.forEach(builder::createDatastore);

		for(SourceInfo info: ssInfo) {
			builder.createSourceSet(info.target);
			// This set's fields are created just before its lineage, so createLineage finds this
			// set's node for each source.
			info.srcFields.stream().forEach(src -> builder.createSourceSetField(src,info.target));
			for (java.util.Map.Entry<ILogicalField, Collection<ILogicalField>> e: info.mappedFieldPerSrc.entrySet()) {
				for (ILogicalField mappedField: e.getValue()) {
					//There definitely is a mapped field
					builder.createLineage(e.getKey(), mappedField);
				}
			}
		}
	}

	public URI createMdResource(Map mapModel, ResourceSet buildResourceSet) throws IOException {

		visit(mapModel);
		createMd();

		URI xdgURI = URIUtils.getMappingBuiltXdgMdFile(mapModel.eResource().getURI());
		HashMap<String, Object> saveOptions = new HashMap<>();
		saveOptions.put(XMLResource.OPTION_ENCODING, StandardCharsets.UTF_8.toString());
		saveOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, true);
		Resource xdgAsMd = buildResourceSet.createResource(xdgURI);

		// Notifications are off while the tree is attached and back on before saving.
		xdgAsMd.eSetDeliver(false);
		DocumentRoot doc = MdFactory.eINSTANCE.createDocumentRoot();
		doc.setNode(builder.createRootMd(mapModel.getId()));

		xdgAsMd.getContents().add(doc);
		xdgAsMd.eSetDeliver(true);
		xdgAsMd.save(saveOptions);
		// Returns the URI of the saved root node: the resource URI with the node's fragment.
		return EcoreUtil.getURI(doc.getNode());

	}
}
