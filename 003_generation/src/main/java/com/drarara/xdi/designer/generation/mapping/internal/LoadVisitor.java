/*
 * Gathers, for every LOAD template, what the source side of the load must provide: joins and
 * filters on sources, expressions computed at source with their extra-static fields, and source
 * fields that must be carried to the work area. The factory visits each LOAD template up front and
 * caches one LoadData per template. A visit walks every field of every referenced source container
 * and inspects each usage of that field, keeping only usages whose expression or clause is
 * enabled, non-blank and, for expressions, inside this template's targets.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Clause;
import com.zenriza.map.Expression;
import com.zenriza.map.Field;
import com.zenriza.map.Filter;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IReferencable;
import com.zenriza.map.Join;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.MapLocation;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RItem;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class LoadVisitor {
	
	private MdModelBuilder modelBuilder;

	static LoadVisitor of(MdModelBuilder modelBuilder) {
		LoadVisitor res = new LoadVisitor();
		res.modelBuilder = modelBuilder;
		modelBuilder.getSortedTemplate().stream()
				.filter(t -> modelBuilder.buildHelper.getMapAPI().getTemplateType(t) == RTemplate.Type.LOAD)
				.forEach(res::visit);
		return res;
	}

	class LoadData {
		Set<Join> joins = new LinkedHashSet<>();
		Set<Filter> filters = new LinkedHashSet<>();
		/**
		 * Source fields needed in the work area; replaced by a sorted linked set at the end of
		 * visit.
		 */
		Set<ILogicalField> fieldsFromWrk = new HashSet<>();
		Set<Expression> expressionOnSrc = new LinkedHashSet<>();
		Map<Expression, List<Field>> extraStaticFields = new HashMap<>();
	}

	private Map<Template, LoadData> results = new HashMap<>();

	private LoadData visit(Template loadTemplate) {
		LoadData res = new LoadData();
		IMapAPI api = modelBuilder.buildHelper.getMapAPI();
		for (IContainer source : api.getRef(loadTemplate)) {
			for (ILogicalField srcField : source.getLogicalField()) {
				// The double cast treats the usage helper's collection as RUsage elements.
				for (RUsage u : (Collection<RUsage>) (Collection) modelBuilder.buildHelper.getRefRelationHelperfHelper()
						.getUsage((RSourceItem) ((IReferencable) srcField).getMapReference())) {
					if (u.getDataModel() instanceof Expression
							&& !((Expression) u.getDataModel()).getExpression().trim().isEmpty()) {
						// Only an enabled target field in a container this template targets
						// counts; usages leading elsewhere are ignored.
						if (((ILogicalField) u.getDataModel().eContainer()).isEnable()
								&& api.getTargetRef(loadTemplate).contains(u.getDataModel().eContainer().eContainer())) {
							Expression expression = (Expression) u.getDataModel();
							ILogicalField trgField = (ILogicalField) expression.eContainer();
							boolean isTrgQueryField = Utils.isGeneratedAsQueryField(trgField);
							// Work wins over source: a query target field, or a datastore source
							// field mapped at WRK, sends the source field to the work area and the
							// expression is not recorded, whatever its location.
							boolean isWork = isTrgQueryField || (Utils.isGeneratedAsDatastoreField(srcField) && expression.getLocation() == MapLocation.WRK);
							boolean isSrc = Utils.isGeneratedAsQueryField(srcField) || expression.getLocation() == MapLocation.SRC;
							if (isWork)
								res.fieldsFromWrk.add(srcField);
							else if (isSrc) {
								res.expressionOnSrc.add(expression);
								// Extra-static datastore fields that have a parent and feed this
								// source expression are grouped under it.
								modelBuilder.buildHelper.getSourceRef(expression).stream()
										.map(RItem::getDataModel)
										.filter(o -> o instanceof Field &&
												((Field) o).isExtraStatic()
												&& ((Field) o).getParent() != null
												&& Utils.isGeneratedAsDatastoreField(o))
										.map(o -> (Field) o)
										.forEach(f -> res.extraStaticFields
												.computeIfAbsent(expression, key -> new ArrayList<>()).add(f));
							}
						}
					} else if (u.getDataModel() instanceof Clause) {
						if (!((Clause) u.getDataModel()).getExpression().trim().isEmpty()
								&& ((Clause) u.getDataModel()).isEnable()) {
							Clause clause = (Clause) u.getDataModel();
							// A WRK clause goes into neither joins nor filters; its source field
							// is carried to the work area instead, except a target filter on a
							// container outside this template's targets.
							if (clause.getLocation() == JoinLocation.WRK) {
								if (clause instanceof TargetFilter && !api.getTargetRef(loadTemplate).contains(clause.eContainer()))
									continue;
								res.fieldsFromWrk.add(srcField);
							} else if (clause instanceof Join) {
								res.joins.add((Join) clause);
							} else if (clause instanceof Filter) {
								res.filters.add((Filter) clause);
							}
						}
					}
				}
			}
		}
		// Re-sorted into a linked set so later readers see fields in the comparator's order.
		res.fieldsFromWrk = new LinkedHashSet<>(res.fieldsFromWrk.stream()
				.sorted(new FieldOrderComparator.FieldComparator(modelBuilder.buildHelper.getMapAPI())).collect(Collectors.toList()));
		results.put(loadTemplate, res);
		return res;
	}

	/**
	 * Returns null for any template that is not LOAD.
	 */
	public LoadData getLoadData(Template tpl) {
		return results.get(tpl);
	}

}
