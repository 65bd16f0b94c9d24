/*
 * Collects, for each REJECT template, the checks to run on its target datastore. These are the
 * named constraints flagged as reject that have a reference, plus a not-null check for each
 * enabled field with a mapped expression whose reject-null setting is TRUE, or DEFAULT with the
 * field mandatory. of() computes all results eagerly and getConstraint only reads them.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Constraint;
import com.zenriza.map.Datastore;
import com.zenriza.map.Field;
import com.zenriza.map.IContainer;
import com.zenriza.map.IExpression;
import com.zenriza.map.RejectNullValueType;
import com.zenriza.map.Template;
import com.zenriza.map.ref.RTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RejectVisitor {

	MdModelBuilder builder;

	static RejectVisitor of(MdModelBuilder builder) {
		RejectVisitor res = new RejectVisitor();

		res.builder = builder;

		builder.getSortedTemplate().stream()
				.filter(t -> res.builder.mapModel.getAPI().getTemplateType(t) == RTemplate.Type.REJECT)
				.forEach(res::visit);

		return res;
	}

	class RejectResult {
		List<MdModel.MdConstraint> constraint = new ArrayList<>();
	}

	private Map<Template, RejectResult> results = new HashMap<>();

	private void visit(Template rejectTemplate) {
		RejectResult res = new RejectResult();
		// Only the first target counts. A target that is not a Datastore stores no result, so
		// getConstraint returns an empty list for that template.
		IContainer trgContainer = (IContainer) builder.mapModel.getAPI().getTargetRef(rejectTemplate).get(0);

		if (!(trgContainer instanceof Datastore))
			return;
		for (Constraint cons : ((Datastore) trgContainer).getConstraint()) {
			if (cons.isReject()) {
				// Constraints whose reference is unset are skipped.
				if (cons.basicGetRef() != null) {
					MdModel.MdConstraint constraint = new MdModel.MdConstraint();
					constraint.name = cons.getName();
					constraint.setMdRef(builder.delegate(cons::getRef));
					constraint.type = builder.mapModel.getAPI().getConstraintType(cons);
					res.constraint.add(constraint);
				}
			}
		}

		for (Field field : ((Datastore) trgContainer).getField()) {
			boolean enable = false;
			if (field.isEnable()) {
				enable = field.getExpression().stream().anyMatch(IExpression::isMapped);
			}
			if (enable) {
				boolean check = false;
				// TRUE always adds the check, DEFAULT defers to the field's mandatory flag, and
				// any other value adds none.
				if (field.getRejectNullValue() == RejectNullValueType.TRUE)
					check = true;
				else if (field.getRejectNullValue() == RejectNullValueType.DEFAULT)
					check = builder.mapModel.getAPI().isMandatory(field);
				if (check) {
					MdModel.MdConstraint constraint = new MdModel.MdConstraint();
					// Example: a field named CUST_ID yields constraint NN_CUST_ID of type NN.
					constraint.name = "NN_" + field.getName();
					constraint.type = "NN";
					constraint.setMdRef(builder.delegate(field::basicGetRef));
					res.constraint.add(constraint);
				}
			}
		}
		results.put(rejectTemplate, res);
	}

	/**
	 * Returns the stored list itself, or an empty list for templates never visited.
	 */
	public List<MdModel.MdConstraint> getConstraint(Template tpl) {
		RejectResult r = results.get(tpl);

		if (r == null)
			return Collections.emptyList();
		return r.constraint;
	}

}
