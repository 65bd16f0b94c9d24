/*
 * Holds the intermediate descriptors built from the mapping model before md nodes are generated: a
 * step owns lists of fields, joins, filters, constraints and sources, and each field, filter and
 * join wraps an MdExpression tied to the mapping item it came from. For fields, filters and joins
 * the constructors are private, and the of factories set the expression's parent back to its
 * owner. Most members are package-private and filled in directly by the factories in this package,
 * while md references sit behind setters.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Clause;
import com.zenriza.map.Expression;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.Join;
import com.zenriza.map.JoinMode;
import com.zenriza.map.JoinType;
import com.zenriza.map.MapModelItem;
import com.zenriza.map.ref.RTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Intermediate objects used to convert the mapping model to md objects.
 * These classes are enriched to ease md generation.
 *
 */
class MdModel {	

	private MdModel (){}
	
	enum MdSourceMode {DIRECT, STEP}
	
	/**
	 * MdFieldFactory converts map locations with Location.valueOf on the location name, so these
	 * constants must keep the same names as the map locations that reach it.
	 */
	enum Location {SRC, WRK, TRG}

	static class MdConstraint {
		String name;
		String type;

		EObject getMdRef() {
			return mdRef;
		}

		void setMdRef(EObject mdRef) {
			this.mdRef = mdRef;
		}
		private EObject mdRef;
	}

	static class MdExpression {
		Location location;
		String internalExpression;

		MapModelItem mapModelItem;
		/**
		 * MdFieldFactory writes 2 for every field it builds and raises it to 3 for target-side
		 * expressions whose real sources include a logical field.
		 */
		Integer version = 2;	// Default
		Object parent;
		Collection<MdSource> sourceContainer;
		Collection<String> sourceNames;
		private List<EObject> source;
		String sourceSetName;

		/**
		 * Both collections are insertion-ordered sets, so adding the same source or name twice
		 * keeps one entry, in first-seen order.
		 */
		private MdExpression(MapModelItem mapModelItem) {
			this.sourceContainer = new LinkedHashSet<>();
			this.sourceNames = new LinkedHashSet<>();
			this.mapModelItem = mapModelItem;
		}

		/**
		 * The list is created on first add, so getSource returns null, not an empty collection,
		 * for an expression with no source md added.
		 */
		public void addSourceMd(EObject srcMd) {
			if (source == null)
				source = new ArrayList<>();
			source.add(srcMd);
		}

		public Collection<EObject> getSource() {
			return source;
		}

		public Object getParent() {
			return parent;
		}

		public String getSourceExpression() {
			// Any item that is neither an Expression nor a Clause is cast to ILogicalField, so
			// another type here throws ClassCastException.
			if (mapModelItem instanceof Expression) return ((Expression)mapModelItem).getExpression();
			else if (mapModelItem instanceof Clause) return ((Clause)mapModelItem).getExpression();
			else return ((ILogicalField)mapModelItem).getFullPath();	// Serde mapping
		}

		public static MdExpression of(MapModelItem origin) {
			return new MdExpression(origin);
		}

	}
	

	static class MdFilter {

		boolean aggregate;
		boolean qualify;
		String id;
		List<String> tags; 
		MdExpression expression;
		String operator;
		
		private MdFilter() {};
		
		static MdFilter of(Clause clause) {
			MdFilter res = new MdFilter();
			// The back-reference lets code holding only the expression reach the filter through
			// getParent; MdJoin.of and MdField.of do the same.
			res.expression = MdExpression.of((MapModelItem) clause);
			res.expression.parent = res;
			return res;
		}
	}
	
	static class ExtraStaticFieldDefinition {
		EObject childRef;
		EObject parentRef;
		
		ExtraStaticFieldDefinition(EObject child, EObject parent) {
			this.childRef = child;
			this.parentRef = parent;
		}
	}
	
	static class MdStep {
		String name;
		RTemplate.Type templateType;
		private EObject targetMd;	// Linked md dataset
		int number;
		/**
		 * Left null unless assigned, so readers must check for null before iterating.
		 */
		List<MdStep> integrationSteps = null;	// Only for staging step
		
		/**
		 * Both serde references stay null unless their setters are called.
		 */
		private EObject serdeOutputFieldRef;	// Only if md node should be replaced by a serde field, if Serde
		private EObject serdeInputFieldRef;	// Only if md node should be replaced by a serde field, if Serde
		
		String stageSetDescriptorExpression;
		private EObject integrationUpdateKeyRef;

		List<MdField> fields = new ArrayList<>();
		List<MdJoin> joins = new ArrayList<>();
		List<MdFilter> filters = new ArrayList<>();
		List<MdConstraint> constraints = new ArrayList<>();
		List<MdSource> sources = new ArrayList<>();

		void setSerdeOutputField(EObject serdeOutputFieldRef) {
			this.serdeOutputFieldRef = serdeOutputFieldRef;
		}
		
		void setSerdeInputField(EObject serdeInputFieldRef) {
			this.serdeInputFieldRef = serdeInputFieldRef;
		}

		public void setIntegrationUpdateKeyRef(EObject integrationUpdateKeyRef) {
			this.integrationUpdateKeyRef = integrationUpdateKeyRef;
		}
		void setTargetMd(EObject targetMd) {
			this.targetMd = targetMd;
		}
		public EObject getIntegrationUpdateKeyRef() {
			return this.integrationUpdateKeyRef;
		}
		public EObject getSerdeOutputFieldRef() {
			return this.serdeOutputFieldRef;
		}
		public EObject getSerdeInputFieldRef() {
			return this.serdeInputFieldRef;
		}
		public EObject getTargetMd() {
			return this.targetMd;
		}
	}

	static class MdSource {

		MdSourceMode sourceMode;
		String name;

		private EObject targetMd;
		boolean cdc;
		List<String> tags;
		Integer order;
		String stepName;
		String sourceSetName;
		Boolean filteringSource;
		Integer number;
		
		void setTargetMd(EObject targetMd) {
			this.targetMd = targetMd;
		}
		public EObject getTargetMd() {
			return this.targetMd;
		}
	}

	static class MdJoin {
		IContainer leftContainer;
		IContainer rightContainer;
		Integer order;
		JoinType type;
		JoinMode mode;
		String id;
		List<String> tags; 
		MdExpression expression;
		MdSource leftSource;
		MdSource rightSource;
		
		private MdJoin() {};
		
		static MdJoin of(Join join) {
			MdJoin res = new MdJoin();
			res.expression = MdExpression.of((MapModelItem) join);
			res.expression.parent = res;
			return res;
		}
	}

	static class MdField {
		
		String name;
		MdExpression expression;
		private String workName;
		private EObject baseMd;
		List<String> tags;
		private MdField() {};
		
		/**
		 * The two overloads differ only in the origin type: for an Expression getSourceExpression
		 * returns the expression text, and for a logical field it returns the field's full path.
		 */
		static MdField of(Expression origin) {
			MdField res = new MdField();
			res.expression = MdExpression.of(origin);
			res.expression.parent = res;
			return res;
		}
		
		static MdField of(ILogicalField origin) {
			MdField res = new MdField();
			res.expression = MdExpression.of((MapModelItem) origin);
			res.expression.parent = res;
			return res;
		}
		
		List<ExtraStaticFieldDefinition> extraStaticFieldRelations = new ArrayList<>();
		Boolean aggregate;
		Integer number;
		private EObject targetMd;
		EObject underlyingMdNodeReference;
		Boolean insert;
		Boolean updateKey;
		Boolean update;
		Boolean serdeOutput;
		Boolean serdeInput;

		/**
		 * Listeners added after a setWorkName call are not run for that earlier value.
		 */
		List<Runnable> workNameListeners = new ArrayList<>();

		void setTargetMd(EObject targetMd){
			this.targetMd = targetMd;
		}
		
		void setBaseMd(EObject baseMd) {
			this.baseMd = baseMd;
		}
		
		public EObject getBaseMd() {
			return this.baseMd;
		}
		
		public EObject getTargetMd() {
			return this.targetMd;
		}
		
		public String getWorkName() {
			return workName;
		}
		
		public void setWorkName(String workName) {
			this.workName = workName;
			// Runs every listener synchronously in list order on each call, even when the new name
			// equals the old one or is null.
			this.workNameListeners.forEach(Runnable::run);	// Listeners are only notified, they do not receive the value
		}

	}
	
	interface MdNodeGetter {
		EObject get();
	}
	

	
}
