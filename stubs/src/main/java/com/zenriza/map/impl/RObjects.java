package com.zenriza.map.impl;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.zenriza.map.Clause;
import com.zenriza.map.DataSet;
import com.zenriza.map.Filter;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.Join;
import com.zenriza.map.Map;
import com.zenriza.map.Operator;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.Template;
import com.zenriza.map.ref.RClause;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RItem;
import com.zenriza.map.ref.RLogicalField;
import com.zenriza.map.ref.RMap;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RSourceSet;
import com.zenriza.map.ref.RTargetSet;
import com.zenriza.map.ref.RTemplate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: the resolved references (com.zenriza.map.ref)
 * and the data sets, computed by {@link MapResolver}; they are not written to the files.
 */
final class RObjects {

	private RObjects() {
	}

	static <T> EList<T> unmodifiable(java.util.Collection<? extends T> values) {
		return ECollections.unmodifiableEList(new BasicEList<>(values));
	}

	static class RItemImpl extends MinimalEObjectImpl.Container implements RItem {
		final EObject dataModel;

		RItemImpl(EObject dataModel) {
			this.dataModel = dataModel;
		}

		@Override
		public EObject getDataModel() {
			return dataModel;
		}
	}

	static class RLogicalFieldImpl extends RItemImpl implements RLogicalField {

		RLogicalFieldImpl(ILogicalField field) {
			super(field);
		}

		private String attribute(String code) {
			EObject ref = dataModel instanceof IMetaData ? ((IMetaData) dataModel).getRef() : null;
			if (!(ref instanceof MdNode))
				return null;
			Attribute a = ((MdNode) ref).getAttributeByShortCode(code);
			return a == null ? null : a.getValue();
		}

		@Override
		public String getType() {
			return attribute("type");
		}

		@Override
		public String getSize() {
			return attribute("size");
		}

		@Override
		public String getPrecision() {
			return attribute("digits");
		}
	}

	static class RUsageImpl extends RItemImpl implements com.zenriza.map.ref.RUsage {
		private final EList<RSourceItem> sourceRef;

		RUsageImpl(EObject usage, List<RSourceItem> sourceRef) {
			super(usage);
			this.sourceRef = unmodifiable(sourceRef);
		}

		@Override
		public EList<RSourceItem> getRealSourceRef() {
			return sourceRef;
		}
	}

	static class RExpressionImpl extends RUsageImpl implements RExpression {

		RExpressionImpl(EObject usage, List<RSourceItem> sourceRef) {
			super(usage, sourceRef);
		}
	}

	static class RClauseImpl extends RUsageImpl implements RClause {

		RClauseImpl(EObject usage, List<RSourceItem> sourceRef) {
			super(usage, sourceRef);
		}
	}

	static class RTemplateImpl extends RItemImpl implements RTemplate {
		private final MapResolver resolver;

		RTemplateImpl(Template template, MapResolver resolver) {
			super(template);
			this.resolver = resolver;
		}

		private Template template() {
			return (Template) dataModel;
		}

		@Override
		public Type getTemplateType() {
			return resolver.getTemplateType(template());
		}

		@Override
		public EList<IContainer> getTargetRef() {
			return template().getTarget();
		}

		@Override
		public EList<IContainer> getRef() {
			return template().getSource();
		}

		@Override
		public DataSet getLoad() {
			if (getTemplateType() == Type.LOAD)
				return getRef().isEmpty() ? null : getRef().get(0).getDataset();
			if (getTargetRef().isEmpty())
				return null;
			for (Template t : resolver.getMap().getTemplateForTarget(getTargetRef().get(0)))
				if (t != template() && resolver.getTemplateType(t) == Type.LOAD)
					return t.getMapReference().getLoad();
			return null;
		}

		@Override
		public boolean hasLoad() {
			return getLoad() != null;
		}
	}

	static class RMapImpl extends RItemImpl implements RMap {
		private final MapResolver resolver;
		private EList<RSourceSet> sourceSets;

		RMapImpl(Map map, MapResolver resolver) {
			super(map);
			this.resolver = resolver;
		}

		@Override
		public EList<RSourceSet> getSourceSetRef() {
			if (sourceSets == null) {
				List<RSourceSet> res = new ArrayList<>();
				Set<IContainer> targets = new LinkedHashSet<>();
				for (Template t : ((Map) dataModel).getTemplate())
					if (resolver.getTemplateType(t).isIntegration() && !t.getTarget().isEmpty())
						targets.add(t.getTarget().get(0));
				for (IContainer target : targets) {
					Set<DataSet> inputs = new LinkedHashSet<>();
					for (SetDescriptor d : target.getSetDescriptor())
						inputs.addAll(resolver.getDataSetInputs(d));
					res.add(new RSourceSetImpl(target, inputs));
				}
				sourceSets = unmodifiable(res);
			}
			return sourceSets;
		}

		@Override
		public boolean hasErrors() {
			return !resolver.getErrors().isEmpty();
		}

		@Override
		public EList<String> getErrors() {
			return unmodifiable(resolver.getErrors());
		}
	}

	static class RSourceSetImpl extends RItemImpl implements RSourceSet {
		private final EList<DataSet> dataSets;

		RSourceSetImpl(IContainer target, Set<DataSet> dataSets) {
			super(target);
			this.dataSets = unmodifiable(dataSets);
		}

		@Override
		public RTargetSet getTargetSet() {
			return new RTargetSetImpl((IContainer) dataModel);
		}

		@Override
		public EList<DataSet> getDataSet() {
			return dataSets;
		}
	}

	static class RTargetSetImpl extends RItemImpl implements RTargetSet {

		RTargetSetImpl(IContainer target) {
			super(target);
		}

		@Override
		public EList<IContainer> getContainerModel() {
			return unmodifiable(List.of((IContainer) dataModel));
		}
	}

	static class DataSetImpl extends MinimalEObjectImpl.Container implements DataSet {
		final IContainer container;
		final List<Join> joins = new ArrayList<>();
		final List<Clause> clauses = new ArrayList<>();
		final List<DataSet> parents = new ArrayList<>();
		final List<DataSet> children = new ArrayList<>();

		DataSetImpl(IContainer container) {
			this.container = container;
		}

		@Override
		public EList<IContainer> getContainer() {
			return unmodifiable(List.of(container));
		}

		@Override
		public EList<Join> getJoin() {
			return unmodifiable(joins);
		}

		@Override
		public EList<Filter> getFilter() {
			List<Filter> res = new ArrayList<>();
			clauses.stream().filter(Filter.class::isInstance).map(Filter.class::cast).forEach(res::add);
			return unmodifiable(res);
		}

		@Override
		public EList<Operator> getOperator() {
			List<Operator> res = new ArrayList<>();
			clauses.stream().filter(Operator.class::isInstance).map(Operator.class::cast).forEach(res::add);
			return unmodifiable(res);
		}

		@Override
		public EList<DataSet> getParent() {
			return unmodifiable(parents);
		}

		@Override
		public EList<DataSet> getChild() {
			return unmodifiable(children);
		}

		@Override
		public Join getJoin4Child(DataSet child) {
			for (Join j : joins)
				if (j.getRight() != null && j.getRight().getDataset() == child)
					return j;
			return null;
		}

		@Override
		public Join getJoin4Parent(DataSet parent) {
			return parent.getJoin4Child(this);
		}

		@Override
		public String toString() {
			return "DataSet(" + container.getAlias() + ")";
		}
	}
}
