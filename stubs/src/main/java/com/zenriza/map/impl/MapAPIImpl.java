package com.zenriza.map.impl;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.zenriza.map.Constraint;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.Template;
import com.zenriza.map.UDFRef;
import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.api.IMetaDataInformationsProvider;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RUsage;

import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.UDF;

import java.math.BigInteger;
import java.util.Collection;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Part of the stand-in for the designer's mapping API (com.zenriza.map.api): the answers for one mapping, from its
 * resolved references ({@link MapResolver}) and the metadata nodes its items refer to.
 */
class MapAPIImpl extends MinimalEObjectImpl.Container implements IMapAPI {

	private final MapResolver resolver;
	private final MdEvaluator mdEvaluator = new MdEvaluator();

	MapAPIImpl(MapResolver resolver) {
		this.resolver = resolver;
	}

	private static String attribute(EObject node, String code) {
		if (!(node instanceof MdNode))
			return null;
		Attribute a = ((MdNode) node).getAttributeByShortCode(code);
		return a == null ? null : a.getValue();
	}

	/** The top metadata node above the node (the connection: a server). */
	private static MdNode top(MdNode node) {
		MdNode top = node;
		for (EObject o = node; o instanceof MdNode; o = o.eContainer())
			top = (MdNode) o;
		return top;
	}

	@Override
	public IMetaDataInformationsProvider getMdEvaluator() {
		return mdEvaluator;
	}

	@Override
	public RTemplate.Type getTemplateType(Template template) {
		return resolver.getTemplateType(template);
	}

	@Override
	public EList<IContainer> getTargetRef(Template template) {
		return template.getTarget();
	}

	@Override
	public EList<IContainer> getRef(Template template) {
		return template.getSource();
	}

	@Override
	public boolean hasNoLoad(Template template) {
		return !template.getMapReference().hasLoad();
	}

	@Override
	public String getTemplateCriteria(Template template) {
		return "srcProduct=" + product(template.getSource()) + ";trgProduct=" + product(template.getTarget());
	}

	/** The def type of the connection of the first container. */
	private static String product(EList<IContainer> containers) {
		MdNode node = containers.isEmpty() ? null : MapResolver.mdNode(containers.get(0), false);
		return node == null ? "" : top(node).getDefType();
	}

	@Override
	public Collection<RUsage> getUsage(ILogicalField field) {
		return resolver.getUsage(field);
	}

	@Override
	public BigInteger getPosition(ILogicalField field) {
		String position = field instanceof IMetaData ? attribute(((IMetaData) field).getRef(), "position") : null;
		if (position != null && position.matches("\\d+"))
			return new BigInteger(position);
		return BigInteger.valueOf(((IContainer) field.eContainer()).getLogicalField().indexOf(field) + 1);
	}

	@Override
	public boolean isMandatory(Field field) {
		return "false".equalsIgnoreCase(attribute(field.getRef(), "nullable"));
	}

	@Override
	public String getConstraintType(Constraint constraint) {
		EObject ref = constraint.getRef();
		String type = attribute(ref, "type");
		if (type == null && ref instanceof MdNode && ((MdNode) ref).getDefType() != null) {
			String defType = ((MdNode) ref).getDefType();
			type = defType.substring(defType.lastIndexOf('.') + 1);
		}
		return type;
	}

	@Override
	public Predicate<IRegistryService.IRegistrationKey> getUDFIndentifier(UDFRef ref) {
		return new UDF.UDFProviderMatcher(ref.getIdentifier());
	}

	/** Where the containers are: read on their metadata nodes. */
	private static class MdEvaluator extends MinimalEObjectImpl.Container implements IMetaDataInformationsProvider {

		@Override
		public String evaluateConnectionId(IContainer container, EvaluationLocation location) {
			MdNode node = MapResolver.mdNode(container, location == EvaluationLocation.ON_STAGING);
			return node == null ? "" : top(node).getId();
		}

		@Override
		public String evaluateFieldSeparator(IContainer container, EvaluationLocation location) {
			MdNode node = MapResolver.mdNode(container, location == EvaluationLocation.ON_STAGING);
			String separator = node == null ? null : attribute(top(node), "fieldSeparator");
			return separator == null ? "." : separator;
		}

		@Override
		public String evaluateStageFieldContainerLevel(IContainer container) {
			return attribute(MapResolver.mdNode(container, true), "stageFieldContainerLevel");
		}

		@Override
		public String evaluateStageFieldLevel(IContainer container) {
			return attribute(MapResolver.mdNode(container, true), "stageFieldLevel");
		}

		@Override
		public MdNode toSubMdParent(MdNode node) {
			return null;
		}

		@Override
		public String getLevelDefType(IMetaData item) {
			EObject node = item instanceof IContainer ? MapResolver.mdNode((IContainer) item, true) : item.getRef();
			return node instanceof MdNode ? ((MdNode) node).getDefType() : null;
		}
	}
}
