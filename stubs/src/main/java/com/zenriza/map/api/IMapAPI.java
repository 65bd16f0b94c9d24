package com.zenriza.map.api;

import com.zenriza.map.Constraint;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.Template;
import com.zenriza.map.UDFRef;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RUsage;

import com.drarara.xdi.designer.core.services.IRegistryService;

import java.math.BigInteger;
import java.util.Collection;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's mapping API (com.zenriza.map.api.IMapAPI): questions on a mapping answered from its
 * model and the metadata it refers to. Each mapping has one (Map.getAPI()).
 */
public interface IMapAPI extends EObject {

	IMetaDataInformationsProvider getMdEvaluator();

	RTemplate.Type getTemplateType(Template template);

	EList<IContainer> getTargetRef(Template template);

	EList<IContainer> getRef(Template template);

	/** Whether no load template feeds the target of the (integration) template. */
	boolean hasNoLoad(Template template);

	/** The criteria of the template choice: srcProduct=...;trgProduct=... (technologies of the sources and target). */
	String getTemplateCriteria(Template template);

	/** The expressions and clauses that name the field. */
	Collection<RUsage> getUsage(ILogicalField field);

	/** The position of the field: its attribute position on its metadata node, else its rank in its container. */
	BigInteger getPosition(ILogicalField field);

	/** Whether the column of the field is mandatory (its metadata node's attribute nullable is false). */
	boolean isMandatory(Field field);

	/** The type of the constraint: its metadata node's attribute type, else the last part of its def type. */
	String getConstraintType(Constraint constraint);

	/** Matches the UDFs of the library (the model file) that the reference names. */
	Predicate<IRegistryService.IRegistrationKey> getUDFIndentifier(UDFRef ref);
}
