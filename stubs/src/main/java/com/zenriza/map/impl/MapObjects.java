package com.zenriza.map.impl;

import com.drarara.xdi.stubs.emf.ModelObject;
import com.torrimex.md.MdNode;
import com.zenriza.gmf.proc.ParameterType;
import com.zenriza.map.Clause;
import com.zenriza.map.Constraint;
import com.zenriza.map.DataSet;
import com.zenriza.map.Datastore;
import com.zenriza.map.Expression;
import com.zenriza.map.Field;
import com.zenriza.map.Filter;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.Inliner;
import com.zenriza.map.InputParameter;
import com.zenriza.map.Join;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.JoinMode;
import com.zenriza.map.JoinType;
import com.zenriza.map.Map;
import com.zenriza.map.MapLocation;
import com.zenriza.map.Operator;
import com.zenriza.map.OperatorType;
import com.zenriza.map.Outliner;
import com.zenriza.map.Query;
import com.zenriza.map.QueryField;
import com.zenriza.map.RejectNullValueType;
import com.zenriza.map.SerdeField;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.UDFRef;
import com.zenriza.map.Variable;
import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RClause;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RItem;
import com.zenriza.map.ref.RMap;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: the implementations of its objects. */
public final class MapObjects {

	private MapObjects() {
	}

	static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(value);
	}

	public static class ItemImpl extends ModelObject {

		protected ItemImpl(EClass eClass) {
			super(eClass);
		}

		public String getId() {
			return get("id");
		}

		public EList<javax.xml.namespace.QName> getTag() {
			return list("tag");
		}

		public EObject getRef() {
			return get("ref");
		}

		public EObject basicGetRef() {
			return (EObject) eGet(eClass().getEStructuralFeature("ref"), false);
		}

		public IMapAPI getAPI() {
			return MapResolver.of(this).getAPI();
		}
	}

	public static class MapImpl extends ItemImpl implements Map {

		MapResolver resolver;

		protected MapImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public EObject getTech() {
			return get("tech");
		}

		@Override
		public EList<IContainer> getContainer() {
			return list("container");
		}

		@Override
		public EList<Join> getJoin() {
			return list("join");
		}

		@Override
		public EList<Filter> getFilter() {
			return list("filter");
		}

		public EList<Operator> getOperator() {
			return list("operator");
		}

		@Override
		public EList<Template> getTemplate() {
			return list("template");
		}

		@Override
		public EList<Variable> getVariable() {
			return list("variable");
		}

		@Override
		public EList<UDFRef> getUdfRef() {
			return list("udfRef");
		}

		@Override
		public EList<InputParameter> getInputParameter() {
			return list("inputParameter");
		}

		@Override
		public Template getIntegrationTemplate(IContainer target) {
			for (Template t : getTemplateForTarget(target))
				if (t.getMapReference().getTemplateType().isIntegration())
					return t;
			return null;
		}

		@Override
		public EList<Template> getTemplateForTarget(IContainer target) {
			EList<Template> res = new BasicEList<>();
			for (Template t : getTemplate())
				if (t.getTarget().contains(target))
					res.add(t);
			return ECollections.unmodifiableEList(res);
		}

		@Override
		public RMap getMapReference() {
			return MapResolver.of(this).getRMap();
		}
	}

	public abstract static class ContainerImpl extends ItemImpl implements IContainer {

		protected ContainerImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getAlias() {
			return get("alias");
		}

		@Override
		public Integer getOrder() {
			return get("order");
		}

		@Override
		public Integer getPriorityOrder() {
			return get("priorityOrder");
		}

		@Override
		public String getSubExpression() {
			return get("subExpression");
		}

		@Override
		public EObject getStagingArea() {
			return get("stagingArea");
		}

		@Override
		public boolean hasStagingArea() {
			return eGet(eClass().getEStructuralFeature("stagingArea"), false) != null;
		}

		@Override
		public EList<SetDescriptor> getSetDescriptor() {
			return list("setDescriptor");
		}

		@Override
		public EList<TargetFilter> getTargetFilter() {
			return list("targetFilter");
		}

		@Override
		public DataSet getDataset() {
			return MapResolver.of(this).getDataSet(this);
		}

		@Override
		public RItem getMapReference() {
			return MapResolver.of(this).getReference(this);
		}

		@Override
		public EList<ILogicalField> getLogicalField() {
			return ECollections.unmodifiableEList(new BasicEList<>(this.<ILogicalField>list("field")));
		}
	}

	public static class DatastoreImpl extends ContainerImpl implements Datastore {

		protected DatastoreImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public EList<Field> getField() {
			return list("field");
		}

		@Override
		public EList<Constraint> getConstraint() {
			return list("constraint");
		}

		@Override
		public EObject getUpdateKeyRef() {
			return get("updateKeyRef");
		}

		@Override
		public boolean isUseCDC() {
			return isTrue(get("useCDC"));
		}
	}

	public static class QueryImpl extends ContainerImpl implements Query {

		protected QueryImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class InlinerImpl extends ContainerImpl implements Inliner {

		protected InlinerImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public EList<ILogicalField> getInputField() {
			return list("inputField");
		}

		@Override
		public ILogicalField getOutputField() {
			return get("outputField");
		}

		@Override
		public EObject getInputFieldsReference() {
			return get("inputFieldsReference");
		}

		@Override
		public EList<ILogicalField> getLogicalField() {
			EList<ILogicalField> all = new BasicEList<>(getInputField());
			if (getOutputField() != null)
				all.add(getOutputField());
			return ECollections.unmodifiableEList(all);
		}
	}

	public static class OutlinerImpl extends ContainerImpl implements Outliner {

		protected OutlinerImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public ILogicalField getInputField() {
			return get("inputField");
		}

		@Override
		public EList<ILogicalField> getOutputField() {
			return list("outputField");
		}

		@Override
		public EObject getOutputFieldsReference() {
			return get("outputFieldsReference");
		}

		@Override
		public EList<ILogicalField> getLogicalField() {
			EList<ILogicalField> all = new BasicEList<>();
			if (getInputField() != null)
				all.add(getInputField());
			all.addAll(getOutputField());
			return ECollections.unmodifiableEList(all);
		}
	}

	public static class LogicalFieldImpl extends ItemImpl implements ILogicalField {

		protected LogicalFieldImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getLabel() {
			String label = get("label");
			return label == null ? getName() : label;
		}

		@Override
		public String getFullPath() {
			StringBuilder b = new StringBuilder(getName());
			EObject c = eContainer();
			for (; c instanceof ILogicalField; c = c.eContainer())
				b.insert(0, ((ILogicalField) c).getName() + ".");
			if (c instanceof IContainer)
				b.insert(0, ((IContainer) c).getAlias() + ".");
			return b.toString();
		}

		@Override
		public boolean isEnable() {
			return isTrue(get("enable"));
		}

		@Override
		public boolean isMapped() {
			for (Expression e : getExpression())
				if (e.isMapped())
					return true;
			return false;
		}

		@Override
		public EList<Expression> getExpression() {
			return list("expression");
		}

		@Override
		public Expression getExpression(SetDescriptor setDescriptor) {
			for (Expression e : getExpression())
				if (e.getSetDescriptorRef() == setDescriptor)
					return e;
			return null;
		}

		@Override
		public RSourceItem getMapReference() {
			return (RSourceItem) MapResolver.of(this).getReference(this);
		}

		public boolean isInsert() {
			return isTrue(get("insert"));
		}

		public boolean isUpdate() {
			return isTrue(get("update"));
		}

		public boolean isUpdateKey() {
			return isTrue(get("updateKey"));
		}
	}

	public static class FieldImpl extends LogicalFieldImpl implements Field {

		protected FieldImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public Field getParent() {
			return eContainer() instanceof Field ? (Field) eContainer() : null;
		}

		@Override
		public boolean isExtraStatic() {
			return isTrue(get("extraStatic"));
		}

		@Override
		public RejectNullValueType getRejectNullValue() {
			return get("rejectNullValue");
		}
	}

	public static class QueryFieldImpl extends LogicalFieldImpl implements QueryField {

		protected QueryFieldImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public MdNode getMdNode() {
			EObject ref = getRef();
			return ref instanceof MdNode ? (MdNode) ref : null;
		}
	}

	public static class SerdeFieldImpl extends LogicalFieldImpl implements SerdeField {

		protected SerdeFieldImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class ExpressionImpl extends ItemImpl implements Expression {

		protected ExpressionImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getExpression() {
			String e = get("expression");
			return e == null ? "" : e;
		}

		@Override
		public boolean isMapped() {
			return !getExpression().trim().isEmpty();
		}

		@Override
		public MapLocation getLocation() {
			return get("location");
		}

		@Override
		public boolean isAggregate() {
			return isTrue(get("aggregate"));
		}

		@Override
		public SetDescriptor getSetDescriptorRef() {
			SetDescriptor d = get("setDescriptorRef");
			if (d == null) {
				EObject c = eContainer();
				while (c != null && !(c instanceof IContainer))
					c = c.eContainer();
				if (c != null && !((IContainer) c).getSetDescriptor().isEmpty())
					d = ((IContainer) c).getSetDescriptor().get(0);
			}
			return d;
		}

		@Override
		public RExpression getMapReference() {
			return (RExpression) MapResolver.of(this).getReference(this);
		}
	}

	public static class ClauseImpl extends ItemImpl implements Clause {

		protected ClauseImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getExpression() {
			String e = get("expression");
			return e == null ? "" : e;
		}

		@Override
		public boolean isMapped() {
			return !getExpression().trim().isEmpty();
		}

		@Override
		public JoinLocation getLocation() {
			return get("location");
		}

		@Override
		public boolean isEnable() {
			return isTrue(get("enable"));
		}

		@Override
		public DataSet getDataSet() {
			return MapResolver.of(this).getDataSet(this);
		}

		@Override
		public RClause getMapReference() {
			return (RClause) MapResolver.of(this).getReference(this);
		}

		public boolean isAggregate() {
			return isTrue(get("aggregate"));
		}
	}

	public static class JoinImpl extends ClauseImpl implements Join {

		protected JoinImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public IContainer getLeft() {
			return get("left");
		}

		@Override
		public IContainer getRight() {
			return get("right");
		}

		@Override
		public JoinType getJoinType() {
			return get("joinType");
		}

		@Override
		public JoinMode getJoinMode() {
			return get("joinMode");
		}

		@Override
		public Integer getOrder() {
			return get("order");
		}
	}

	public static class FilterImpl extends ClauseImpl implements Filter {

		protected FilterImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public boolean isQualify() {
			return isTrue(get("qualify"));
		}
	}

	public static class TargetFilterImpl extends ClauseImpl implements TargetFilter {

		protected TargetFilterImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class OperatorImpl extends ClauseImpl implements Operator {

		protected OperatorImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public OperatorType getType() {
			return get("type");
		}

		@Override
		public DataSet getFilteringDataSet() {
			IContainer c = get("filteringContainer");
			return c == null ? null : c.getDataset();
		}
	}

	public static class ConstraintImpl extends ItemImpl implements Constraint {

		protected ConstraintImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public boolean isReject() {
			return isTrue(get("reject"));
		}
	}

	public static class SetDescriptorImpl extends ItemImpl implements SetDescriptor {

		protected SetDescriptorImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getLabel() {
			return get("label");
		}
	}

	public static class TemplateImpl extends ItemImpl implements Template {

		protected TemplateImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getDescription() {
			return get("description");
		}

		@Override
		public EObject getProcess() {
			return get("process");
		}

		@Override
		public EList<IContainer> getTarget() {
			return list("target");
		}

		@Override
		public EList<IContainer> getSource() {
			return list("source");
		}

		@Override
		public com.zenriza.map.Parameter getParameter(String name) {
			for (com.zenriza.map.Parameter p : this.<com.zenriza.map.Parameter>list("parameter"))
				if (name.equals(p.getName()))
					return p;
			return null;
		}

		@Override
		public RTemplate getMapReference() {
			return (RTemplate) MapResolver.of(this).getReference(this);
		}
	}

	public static class ParameterImpl extends ItemImpl implements com.zenriza.map.Parameter {

		protected ParameterImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getValue() {
			return get("value");
		}
	}

	public static class VariableImpl extends ItemImpl implements Variable {

		protected VariableImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getAlias() {
			return get("alias");
		}
	}

	public static class UDFRefImpl extends ItemImpl implements UDFRef {

		protected UDFRefImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getIdentifier() {
			return get("identifier");
		}
	}

	public static class InputParameterImpl extends ItemImpl implements InputParameter {

		protected InputParameterImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getLabel() {
			return get("label");
		}

		@Override
		public String getValue() {
			return get("value");
		}

		@Override
		public ParameterType getType() {
			return get("type");
		}
	}

	/** For the items that have an IMetaData side. */
	static boolean hasRef(EObject o) {
		return o instanceof IMetaData && o.eClass().getEStructuralFeature("ref") != null;
	}
}
