package com.drarara.xdi.designer.generation.mapping.internal;

import static com.drarara.xdi.designer.generation.mapping.internal.Utils.computeWorkName;
import static com.drarara.xdi.designer.generation.mapping.internal.Utils.truncation;
import static java.util.stream.Collectors.toList;

import com.zenriza.map.Expression;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.IReferencable;
import com.zenriza.map.ISerde;
import com.zenriza.map.MapLocation;
import com.zenriza.map.MapModelItem;
import com.zenriza.map.MapPackage;
import com.zenriza.map.SerdeField;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RUsage;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.ExtraStaticFieldDefinition;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdField;
import com.torrimex.md.MdNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

/**
 * Builds the intermediate MdField descriptors for source, work, integration and serde fields and
 * records each one per connection, so later steps can find the descriptor created for a given
 * model object.
 */
class MdFieldFactory {
	
	/**
	 * Example: number 7 and a computed label CUST give "L7_CUST", or "O7_CUST" for a serde output
	 * field.
	 */
	private static final String NAME_PATTERN = "L%s_%s", SERDE_OUTPUT_NAME_PATTERN = "O%s_%s";
	
	/**
	 * Fields created on stage/target
	 * Keys are connection ids
	 */
	Map<String, Map<Object, MdField>> loadedFieldMapPerConnection = new HashMap<>();
	/**
	 * One stage number per logical field for the life of this factory. Later integration fields
	 * for the same logical field reuse it and do not advance the Sequence.
	 */
	private Map<ILogicalField, Integer> sequenceNumberPerFieldOnStage = new HashMap<>();

	private MdModelBuilder builder;
	private Logger logger = LogManager.getLogger(MdFieldFactory.class);

	public MdFieldFactory(MdModelBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Returns null when the connection has no entry or the field was not recorded under it.
	 */
	public MdField getLoadedField(String connectionId, ILogicalField field) {
		return loadedFieldMapPerConnection.getOrDefault(connectionId, Collections.emptyMap()).get(field);
	}

	private void putLoadedField(String connectionId, Object createdFrom, MdField loadedField) {
		// The guard skips building the path string when trace is off. The logged name is the one
		// before normalize, because callers record before truncating.
		if (logger.isTraceEnabled())
			logger.trace("{}\n\t MdField:{}\n\tfrom:{}", connectionId, loadedField.name, (createdFrom instanceof ILogicalField ? ((ILogicalField) createdFrom).getFullPath() : "") );
		// The inner key is whatever the field was created from. A second field from the same
		// object on the same connection replaces the first.
		loadedFieldMapPerConnection .computeIfAbsent(connectionId, k-> new HashMap<>())
									.put(createdFrom, loadedField);
	}
	
	/**
	 * Null name or work name is left as is. Others are truncated in place, and setWorkName
	 * notifies the work name listeners.
	 */
	private void normalize(MdField f) {
		if (f.name != null) f.name = truncation(f.name);
		if (f.getWorkName() != null) f.setWorkName(truncation(f.getWorkName()));
	}
	
	/**
	 * Create a field on the source side of a source expression (= attribute)
	 * @param locationConnectionId The connection id where descripted source concept come from (can be the connection of a model)
	 * @param sequence
	 * @param expressionOnSrc
	 * @param extraStaticFields the extra static fields to associate to field
	 * @return The generated MdField descriptor
	 */
	public MdField createLoadFieldOnSrc(String locationConnectionId, Sequence sequence, Expression expressionOnSrc, Collection<Field> extraStaticFields) {
		// The expression's container is the field it maps. Its tags and md node seed the
		// descriptor.
		ILogicalField trgField = (ILogicalField) expressionOnSrc.eContainer();
		MdField f = MdField.of(expressionOnSrc);
		f.tags = ((MapModelItem)trgField).getTag().stream().map(Object::toString).collect(toList());
		// basicGetRef tests for a reference without resolving it. A node registered in
		// stageObjectTypeMdNode wins over the field's own reference.
		if (trgField instanceof IMetaData && ((IMetaData)trgField).basicGetRef() != null) {
			EObject ref = builder.stageObjectTypeMdNode.getOrDefault((IMetaData) trgField, (MdNode) ((IMetaData) trgField).getRef());	// Can be different from physical structure
			f.underlyingMdNodeReference = builder.delegate((()->ref));
		}
		// The number is taken before the name because the name embeds it.
		f.number = sequence.getNext();
		f.name = String.format(NAME_PATTERN,Integer.toString(f.number),computeWorkName(trgField.getLabel()));
		f.setWorkName(truncation(f.name));
		// Only here do base, target, location and aggregate get set. Other source fields keep the
		// MdExpression defaults.
		if (Utils.isGeneratedAsDatastoreField((ILogicalField) trgField)) {	// Target field is shared between datastore and stage. Take it as base
			ILogicalField srcField = (ILogicalField) trgField;
			if (srcField instanceof IMetaData) {
				EObject node = builder.stageObjectTypeMdNode.getOrDefault((IMetaData) srcField, (MdNode) ((IMetaData) trgField).getRef()); // Can be different from physical structure
				f.setBaseMd(builder.delegate((()->node)));
				f.expression.location = MdModel.Location.SRC;
				f.expression.version = 2;
				f.aggregate = expressionOnSrc.isAggregate();
				f.setTargetMd(builder.delegate((()->node)));
			}
		}
		// Each extra static field becomes a pair: its own reference as child and its parent's
		// reference as parent.
		if (extraStaticFields != null)
			extraStaticFields.stream().map(x->new ExtraStaticFieldDefinition(builder.delegate(x::basicGetRef), builder.delegate(()->x.getParent().basicGetRef())) ).forEach(x->f.extraStaticFieldRelations.add(x));
		
		// Recorded under the source Expression, not the field. normalize runs after, on the same
		// object, so the stored descriptor ends up truncated too.
		putLoadedField(locationConnectionId, expressionOnSrc , f);
		normalize(f);
		return f;
	}

	/**
	 * Create a field on the work side of a stage field (= attribute)
	 * Sometimes it can be the same fields as the stage fields. Can occur for full TMP tables.
	 * @param locationConnectionId The connection id where descripted source concept come from (can be the connection of a model)
	 * @param fieldSequence
	 * @param field
	 * @return The generated MdField descriptor
	 */
	public MdField createLoadFieldOnWrk(String locationConnectionId, Sequence fieldSequence, ILogicalField field) {
		MdField f = MdField.of(field);
		f.tags = ((MapModelItem) field).getTag().stream().map(Object::toString).collect(toList());
		// The reference is resolved and overridden the same way as for source fields.
		if (field instanceof IMetaData && ((IMetaData)field).basicGetRef() != null) {
			EObject ref = builder.stageObjectTypeMdNode.getOrDefault((IMetaData) field, (MdNode) ((IMetaData)field).getRef()); // Can be different from physical structure
			f.underlyingMdNodeReference =  builder.delegate((()->ref));
		}
		f.number = fieldSequence.getNext();
		f.name = String.format(NAME_PATTERN,Integer.toString(f.number),Utils.computeWorkName(field.getLabel()));
		f.setWorkName(truncation(f.name));
		// The base is taken from underlyingMdNodeReference, so it stays unset in effect when the
		// field has no reference.
		f.setBaseMd(builder.delegate((()->f.underlyingMdNodeReference)));
		f.expression.location = MdModel.Location.WRK;
		f.expression.version = 2;
		
		putLoadedField(locationConnectionId, field , f);
		normalize(f);
		return f;
	}
	
	/**
	 * Create a field on the target side of a target expression (= attribute)
	 * @param locationConnectionId The connection id where descripted target concept (= stage area if it use some stage area in the history of the hollow, or the prd connection) come from
	 * @param isNoLoad
	 * @param sequence
	 * @param expressionOnTrg
	 * @param sourceSetName
	 * @param extraStaticFields
	 * @return The generated MdField descriptor
	 */
	public MdField createIntegrationField(String locationConnectionId, boolean isNoLoad, Sequence sequence, Expression expressionOnTrg, Function<IReferencable<? extends RUsage>, String> sourceSetName, Collection<Field> extraStaticFields) {
		MdField f = MdField.of(expressionOnTrg);
		// The identity comparison below is true only when stageObjectTypeMdNode holds a node other
		// than the field's own reference.
		EObject ref = builder.stageObjectTypeMdNode.getOrDefault(expressionOnTrg.eContainer(), (MdNode) ((IMetaData)expressionOnTrg.eContainer()).getRef()); // Can be different from physical structure
		boolean refFromPhysicalizedStageField = ref != ((IMetaData)expressionOnTrg.eContainer()).getRef();
		f.underlyingMdNodeReference = ref;
		// With no node at all, base and target stay null.
		if (ref != null) {
			f.setBaseMd(builder.delegate(()->ref));
			f.setTargetMd(builder.delegate(()->ref));
		}
		ILogicalField field = (ILogicalField)expressionOnTrg.eContainer();
		boolean dataTypedQueryFields = Utils.isGeneratedAsQuery((IContainer)expressionOnTrg.eContainer().eContainer());
		String workName = null;
		String name = null;
		Integer fieldSequence = null;
		// Only these cases get a stage number and an L-pattern work name. In every other case
		// fieldSequence and workName stay null.
		if (dataTypedQueryFields || isNoLoad || ((IContainer)expressionOnTrg.eContainer().eContainer()).hasStagingArea() || field.eContainer() instanceof ISerde) {
			// Stage field naming, used to create stage field in hollow case 
			fieldSequence = sequenceNumberPerFieldOnStage.computeIfAbsent(field, k -> sequence.getNext());
			workName = String.format(NAME_PATTERN, Integer.toString(fieldSequence), Utils.computeWorkName(field.getLabel()));
		}
		// The physicalized stage field naming wins. Number stays unset, and normalize does not run
		// on this branch.
		if (refFromPhysicalizedStageField && ref != null) {	// If it points a physicalized stage field, it follows its name, work name
			f.name = ((MdNode)ref).getName();
			f.setWorkName(truncation(f.name));
		} else { // Datastore (including standard stage area field)
			// This can be null when the stage naming branch above was skipped.
			f.number = fieldSequence;
			// Datastore fields keep the plain computed label. Others are named after the stage
			// work name, which can be null.
			if (Utils.isGeneratedAsDatastoreField(((ILogicalField)expressionOnTrg.eContainer())))
				name = Utils.computeWorkName(((ILogicalField)expressionOnTrg.eContainer()).getLabel());	// Standard name on datastore and stage
			else
				name = workName;
			f.name = name;
			f.setWorkName(workName);
			// When no stage work name exists, the work name falls back to the name.
			if (f.getWorkName() == null) f.setWorkName(f.name);
			normalize(f);
		}
		f.expression.sourceSetName = sourceSetName.apply(expressionOnTrg);
		if (extraStaticFields != null)
			extraStaticFields.stream().map(x->new ExtraStaticFieldDefinition(builder.delegate(x::basicGetRef), builder.delegate(()->x.getParent().basicGetRef())) ).forEach(x->f.extraStaticFieldRelations.add(x));
		
		f.aggregate = expressionOnTrg.isAggregate();
		
		// Field in an inliner's input list. addIntegrationCommonProperties may also set serdeInput
		// for outliner input fields.
		if (field.eContainingFeature() == MapPackage.eINSTANCE.getInliner_InputField())
			f.serdeInput = true;
		
		addIntegrationCommonProperties(f, expressionOnTrg);

		// Recorded under the logical field, not the expression, unlike source fields.
		putLoadedField(locationConnectionId, field, f);
		return f;
	}
	
	/**
	 * Create a field on the serde side of an outliner (attribute)
	 * @param locationConnectionId The connection id where descripted serde source concept (= stage area if it use some stage area in the history of the hollow, or the prd connection) come from
	 * @param sequence
	 * @param serdeOutputField
	 * @return The generated MdField descriptor
	 */
	public MdField createIntegrationSerdeField(String locationConnectionId, Sequence sequence, ILogicalField serdeOutputField) {
		MdField f = MdField.of(serdeOutputField);
		f.number = sequence.getNext();
		f.name = String.format(SERDE_OUTPUT_NAME_PATTERN,Integer.toString(f.number), Utils.computeWorkName(serdeOutputField.getLabel()));
		f.setWorkName(f.name);
		f.tags = ((MapModelItem)serdeOutputField).getTag().stream().map(Object::toString).collect(toList());
		EObject ref = builder.stageObjectTypeMdNode.getOrDefault((IMetaData) serdeOutputField, (MdNode) ((IMetaData)serdeOutputField).getRef()); // Can be different from physical structure
		f.underlyingMdNodeReference = ref;
		// Base and target are set only for outliner or inliner output fields that have a node.
		if (f.underlyingMdNodeReference != null
				&& (serdeOutputField.eContainingFeature() == MapPackage.eINSTANCE.getOutliner_OutputField()
						|| serdeOutputField.eContainingFeature() == MapPackage.eINSTANCE.getInliner_OutputField())) {
			f.setBaseMd(builder.delegate((()->f.underlyingMdNodeReference)));
			f.setTargetMd(builder.delegate((()->f.underlyingMdNodeReference)));
		}
		f.serdeOutput = true;
		
		putLoadedField(locationConnectionId, serdeOutputField, f);
		normalize(f);
		return f;
	}
	
	private void addIntegrationCommonProperties(MdField f, Expression expressionOnTrg) {
		// MapLocation literal names must match SRC, WRK or TRG, or valueOf throws
		// IllegalArgumentException.
		f.expression.location = MdModel.Location.valueOf(expressionOnTrg.getLocation().getName());
		f.expression.version = 2;
		// Version 3 marks target expressions whose real sources include a logical field. All other
		// cases keep version 2.
		if (expressionOnTrg.getLocation() == MapLocation.TRG
			&&expressionOnTrg.getMapReference().getRealSourceRef()
				.stream()
				.anyMatch(r->r.getDataModel() instanceof ILogicalField))
			f.expression.version = 3;
		f.tags = ((MapModelItem)expressionOnTrg.eContainer()).getTag().stream().map(Object::toString).collect(toList()) ;
		if (expressionOnTrg.eContainer() instanceof Field) {
			f.insert = ((Field) expressionOnTrg.eContainer()).isInsert();
			f.updateKey = ((Field) expressionOnTrg.eContainer()).isUpdateKey();
			f.update = ((Field) expressionOnTrg.eContainer()).isUpdate();
		}
		// If a container were both Field and SerdeField, these flags would overwrite the previous
		// ones.
		if (expressionOnTrg.eContainer() instanceof SerdeField) {
			f.insert = ((SerdeField) expressionOnTrg.eContainer()).isInsert();
			f.updateKey = ((SerdeField) expressionOnTrg.eContainer()).isUpdateKey();
			f.update = ((SerdeField) expressionOnTrg.eContainer()).isUpdate();
		}
		if (expressionOnTrg.eContainer().eContainingFeature() == MapPackage.eINSTANCE.getOutliner_InputField())
			f.serdeInput = true;
		if (expressionOnTrg.eContainer().eContainingFeature() == MapPackage.eINSTANCE.getInliner_OutputField())
			f.serdeOutput = true;
	}

}
