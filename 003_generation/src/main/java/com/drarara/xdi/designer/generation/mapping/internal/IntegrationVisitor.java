/*
 * Collects, for each integration template among the builder's sorted templates, the per-set
 * expressions, extra-static fields and join, filter and operator clauses, plus serde output fields
 * that are in use. The static factory builds a flow-graph navigator over the map model and visits
 * every matching template at once, so results exist before any getIntegrationData call. Each visit
 * reads the template's first target container, builds one SetData per set descriptor, and stores
 * an IntegrationData keyed by template. A clause whose sources sit in a LOAD template's references
 * is left out unless the template is no-load or the clause runs at WRK.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Clause;
import com.zenriza.map.DataSet;
import com.zenriza.map.Expression;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.Inliner;
import com.zenriza.map.Join;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.Outliner;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.Template;
import com.zenriza.map.compute.graph.builder.FlowGraphBuilder;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class IntegrationVisitor {
	FlowGraphBuilder.GraphNavigator navigator;
	private MdModelBuilder builder;

	/**
	 * Use this instead of the constructor: the navigator and builder must be set before visiting,
	 * because visit reads both.
	 */
	static IntegrationVisitor of(MdModelBuilder builder) {
		IntegrationVisitor res = new IntegrationVisitor();
		res.navigator = FlowGraphBuilder.createGraphNavigator(builder.mapModel);
		res.builder = builder;
		builder.getSortedTemplate().stream()
				.filter(t -> res.builder.buildHelper.getMapAPI().getTemplateType(t).isIntegration())
				.forEach(res::visit);
		return res;
	}

	class IntegrationData {
		/**
		 * True only for a STAGING template whose target container has more than one set
		 * descriptor; each set then takes its label as source set name.
		 */
		boolean isMultiSet;
		Map<SetDescriptor, SetData> dataPerSet = new LinkedHashMap<>();
		Set<ILogicalField> serdeUsedOutputFields = new LinkedHashSet<>();
		Template template;
		boolean noLoad;
	}

	class SetData {
		/**
		 * Expressions for this set whose internal expression is non-blank, in the sorted field
		 * order; the linked set drops repeats.
		 */
		Collection<Expression> expressionsPerSet = new LinkedHashSet<>();
		/**
		 * A key exists only when at least one extra-static Field uses that expression.
		 */
		Map<Expression, List<Field>> extraStaticFields = new HashMap();
		Set<Clause> clauses = new LinkedHashSet<>();
		String sourceSetName;
		/**
		 * Tells whether sourceSetName came from computeSourceSetForNoLoad rather than from a set
		 * label.
		 */
		boolean sourceSetNameFromNoLoad = false;

		private void computeSourceSetForNoLoad(Template integrationTemplate) {
			sourceSetNameFromNoLoad = true;
			// The name is the alias of the template's first target container, with a fixed prefix.
			sourceSetName = "L1_" + ((IContainer) builder.buildHelper.getMapAPI().getTargetRef(integrationTemplate).get(0)).getAlias()
					.toString();
		}
	}

	/**
	 * Filled by visit, one entry per integration template.
	 */
	private Map<Template, IntegrationData> results = new HashMap<>();

	private IntegrationData visit(Template integrationTemplate) {
		IntegrationData res = new IntegrationData();
		res.template = integrationTemplate;
		RTemplate.Type tplType = ((RTemplate) integrationTemplate.getMapReference()).getTemplateType();
		IContainer targetContainer = (IContainer) builder.buildHelper.getMapAPI().getTargetRef(integrationTemplate)
				.get(0);
		// Only enabled fields with a non-empty expression list, sorted so each set gets its
		// expressions in a stable field order.
		List<ILogicalField> sortedFields = targetContainer.getLogicalField().stream()
				.filter(f -> f.isEnable())
				.filter(f -> !f.getExpression().isEmpty())
				.sorted(new FieldOrderComparator.FieldComparator(builder.buildHelper.getMapAPI()))
				.collect(Collectors.toList());
		res.noLoad = hasNoLoad(integrationTemplate);
		res.isMultiSet = RTemplate.Type.STAGING == tplType && targetContainer.getSetDescriptor().size() > 1;
		for (SetDescriptor descriptor : targetContainer.getSetDescriptor()) {
			SetData data = new SetData();
			// Multi-set naming wins over no-load; a single-set template that is not no-load leaves
			// sourceSetName null.
			if (res.isMultiSet)
				data.sourceSetName = descriptor.getLabel().toString();
			else if (res.noLoad)
				data.computeSourceSetForNoLoad(integrationTemplate);
			res.dataPerSet.put(descriptor, data);
			// WRK target filters go into every set, even one with no input datasets.
			targetContainer.getTargetFilter().stream()
					.filter(tf -> tf.isEnable() && tf.getLocation() == JoinLocation.WRK)
					.forEach(tf -> data.clauses.add(tf));
			for (ILogicalField f : sortedFields) {
				Expression expression = f.getExpression(descriptor);
				String internalExpression = builder.buildHelper.getInternalExpression(expression);
				// A field whose internal expression is null or blank for this set adds nothing to
				// it.
				if (internalExpression != null && !internalExpression.trim().isEmpty()) {
					data.expressionsPerSet.add(expression);
					if (f instanceof Field && ((Field) f).isExtraStatic()) {
						data.extraStaticFields
								.computeIfAbsent(expression, key -> {
									return new ArrayList();
								}).add((Field) f);
					}
				}
			}

			// Held as a set so the target-filter check below can test whether a filter's dataset
			// is one of this set's inputs.
			Set<DataSet> allSrcDataset = new HashSet<>(navigator.getDataSetInputs(descriptor));
			for (DataSet ds : allSrcDataset) {
				// join associated to the dataset
				List<Join> joins = new ArrayList<>();
				joins.addAll(ds.getJoin());
				// Joins leading to direct child datasets are removed, leaving the joins this
				// dataset holds for itself and its parents.
				joins.removeAll(getJoin4Children(ds));
				// Each clause kind below uses the same rule: keep an enabled clause if the
				// template is no-load, or none of its sources is collected by a LOAD template, or
				// it runs at WRK.
				data.clauses.addAll(joins.stream()
						.filter(j -> j.isEnable()
								&& (res.noLoad || !hasFieldCollected(j)
										|| j.getLocation() == JoinLocation.WRK))
						.collect(Collectors.toSet()));
				// join to the parent datasource (also associated to the dataset)
				data.clauses.addAll(getAllJoin4Parent(ds).stream()
						.filter(j -> j.isEnable()
								&& (res.noLoad || !hasFieldCollected(j)
										|| j.getLocation() == JoinLocation.WRK))
						.collect(Collectors.toSet()));
				// filters associated to the dataset
				data.clauses.addAll(ds.getFilter().stream()
						.filter(j -> j.isEnable()
								&& (res.noLoad || !hasFieldCollected(j)
										|| j.getLocation() == JoinLocation.WRK))
						.collect(Collectors.toSet()));
				data.clauses.addAll(ds.getOperator().stream()
						.filter(j -> j.isEnable()
								&& (res.noLoad || !hasFieldCollected(j)
										|| j.getLocation() == JoinLocation.WRK))
						.collect(Collectors.toSet()));
				// A target filter is kept by that rule when its dataset is an input of this set,
				// or always when it sits at TRG on the target container's own dataset; since this
				// runs once per input dataset, the linked clause set absorbs repeats.
				data.clauses.addAll(targetContainer.getTargetFilter().stream()
						.filter(j -> j.isEnable()
								&& (allSrcDataset.contains(j.getDataSet())
										&& (res.noLoad || !hasFieldCollected(j)
												|| j.getLocation() == JoinLocation.WRK)
										|| j.getLocation() == JoinLocation.TRG
												&& j.getDataSet() == targetContainer.getDataset()))
						.collect(Collectors.toSet()));
			}
		}

		// Specific field for serde - output fields used
		if (tplType == RTemplate.Type.SERDE) {
			Stream<ILogicalField> outputFieldsStream = null;
			IContainer container = targetContainer;
			// An Outliner gives a list of output fields; otherwise the container is cast to
			// Inliner, which has a single output field.
			if (container instanceof Outliner outliner) {
				outputFieldsStream = outliner.getOutputField().stream().map(f -> (ILogicalField) f);
			} else {
				outputFieldsStream = Stream.of(((Inliner) targetContainer).getOutputField());
			}
			// Only output fields with at least one usage are recorded.
			outputFieldsStream
					.filter(f -> !builder.buildHelper.getMapAPI().getUsage(f).isEmpty())
					.forEach(f -> res.serdeUsedOutputFields.add(f));
		}

		results.put(integrationTemplate, res);
		return res;
	}

	private boolean hasNoLoad(Template tpl) {
		return builder.buildHelper.getMapAPI().hasNoLoad(tpl);
	}

	/**
	 * True as soon as any source item of the clause lies in a container referenced by a LOAD
	 * template; every item rescans all sorted templates, so cost grows with items times templates.
	 */
	private boolean hasFieldCollected(Clause clause) {
		for (RSourceItem item : builder.buildHelper.getSourceRef(clause)) {
			for (Template tpl : builder.getSortedTemplate()) {
				if (((RTemplate) tpl.getMapReference()).getTemplateType() == RTemplate.Type.LOAD) {
					if (builder.buildHelper.getMapAPI().getRef(tpl).contains(item.getDataModel().eContainer())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * return first level of children datasets joins for this dataset
	 * 
	 * @param dataset : datamodel
	 * @return list of joins
	 */
	private List<Join> getJoin4Children(DataSet dataset) {
		List<Join> list = new ArrayList<>();
		for (DataSet child : dataset.getChild()) {
			// Only direct children are looked at, so joins to grandchildren stay in the caller's
			// list.
			list.add(dataset.getJoin4Child(child));
		}
		return list;
	}

	/**
	 * return all parents join a recursive way.
	 * 
	 * @param dataset : logical
	 * @return list of parent joins
	 */
	private List<Join> getAllJoin4Parent(DataSet dataset) {
		List<Join> list = new ArrayList<>();

		for (DataSet parent : dataset.getParent()) {
			Join join = dataset.getJoin4Parent(parent);
			// A parent without a join is skipped but its ancestors are still walked; a dataset
			// reached by two paths yields its joins twice, which the caller's set collection
			// absorbs.
			if (join != null)
				list.add(join);
			list.addAll(getAllJoin4Parent(parent));
		}
		return list;
	}

	/**
	 * Returns null for any template that is not an integration template, since only those were
	 * visited.
	 */
	public IntegrationData getIntegrationData(Template tpl) {
		return results.get(tpl);
	}
}
