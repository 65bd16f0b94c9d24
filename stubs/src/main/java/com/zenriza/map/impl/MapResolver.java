package com.zenriza.map.impl;

import com.torrimex.md.MdNode;
import com.zenriza.map.Clause;
import com.zenriza.map.DataSet;
import com.zenriza.map.Expression;
import com.zenriza.map.IContainer;
import com.zenriza.map.IExpression;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.ISerde;
import com.zenriza.map.Join;
import com.zenriza.map.Map;
import com.zenriza.map.Query;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.ref.RItem;
import com.zenriza.map.ref.RMap;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: resolves the references of a mapping once
 * (the resolved references of com.zenriza.map.ref, the data sets, the usages of the fields) and records what does not
 * resolve: a name alias.field of an expression whose alias or field the mapping does not have, a metadata node or a
 * template process that can't be loaded, a join without its two containers.
 */
public final class MapResolver {

	/** A quoted string (group 1 null), or a field named alias.field (not a function call alias.function(...)). */
	public static final Pattern FIELD_REFERENCE = Pattern
			.compile("'(?:[^']|'')*'|\\b([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\b(?!\\s*[(.])");

	private final Map map;
	private final java.util.Map<String, IContainer> aliases = new HashMap<>();
	private final java.util.Map<EObject, RItem> references = new HashMap<>();
	private final java.util.Map<ILogicalField, List<RUsage>> usages = new HashMap<>();
	private final java.util.Map<IContainer, RObjects.DataSetImpl> dataSets = new LinkedHashMap<>();
	private final List<String> errors = new ArrayList<>();
	private final MapAPIImpl api;
	private RObjects.RMapImpl rMap;

	/** The resolver of the mapping of the item. */
	public static MapResolver of(EObject item) {
		EObject o = item;
		while (o != null && !(o instanceof Map))
			o = o.eContainer();
		if (o == null)
			throw new IllegalStateException("The item " + item + " is not in a mapping");
		MapObjects.MapImpl map = (MapObjects.MapImpl) o;
		if (map.resolver == null) {
			map.resolver = new MapResolver(map);
			map.resolver.resolve();
		}
		return map.resolver;
	}

	private MapResolver(Map map) {
		this.map = map;
		this.api = new MapAPIImpl(this);
	}

	private void resolve() {
		for (IContainer c : map.getContainer()) {
			if (c.getAlias() != null)
				aliases.put(c.getAlias().toUpperCase(), c);
			references.put(c, new RObjects.RItemImpl(c));
			dataSets.put(c, new RObjects.DataSetImpl(c));
		}
		for (TreeIterator<EObject> it = map.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof ILogicalField)
				references.put(o, new RObjects.RLogicalFieldImpl((ILogicalField) o));
		}
		for (TreeIterator<EObject> it = map.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Expression || o instanceof Clause) {
				List<RSourceItem> named = parse((IExpression) o);
				RUsage u = o instanceof Expression ? new RObjects.RExpressionImpl(o, named) : new RObjects.RClauseImpl(o, named);
				references.put(o, u);
				named.forEach(i -> addUsage(i, u));
			} else if (o instanceof Template)
				references.put(o, new RObjects.RTemplateImpl((Template) o, this));
			checkProxies(o);
		}
		for (Join j : map.getJoin()) {
			if (j.getLeft() == null || j.getRight() == null) {
				errors.add("The join " + j.getId() + " does not name its two containers");
				continue;
			}
			RObjects.DataSetImpl left = dataSets.get(j.getLeft());
			RObjects.DataSetImpl right = dataSets.get(j.getRight());
			left.joins.add(j);
			left.children.add(right);
			right.parents.add(left);
		}
		for (Clause c : map.getFilter())
			addClause(c);
		for (Clause c : ((MapObjects.MapImpl) map).getOperator())
			addClause(c);
		checkProxies(map);
		rMap = new RObjects.RMapImpl(map, this);
	}

	private void addClause(Clause c) {
		DataSet ds = getDataSet(c);
		if (ds != null)
			((RObjects.DataSetImpl) ds).clauses.add(c);
	}

	/** Records as errors the references of the object to other files that do not resolve. */
	private void checkProxies(EObject o) {
		for (EReference r : o.eClass().getEAllReferences()) {
			if (r.isContainment() || r.isMany() || !r.isResolveProxies())
				continue;
			EObject target = (EObject) o.eGet(r, false);
			if (target != null && target.eIsProxy()) {
				EObject resolved = (EObject) o.eGet(r, true);
				if (resolved == null || resolved.eIsProxy())
					errors.add("The " + r.getName() + " " + ((InternalEObject) target).eProxyURI() + " of " + describe(o)
							+ " does not resolve");
			}
		}
	}

	private static String describe(EObject o) {
		if (o instanceof ILogicalField)
			return ((ILogicalField) o).getFullPath();
		if (o instanceof IContainer)
			return ((IContainer) o).getAlias();
		if (o instanceof Template)
			return ((Template) o).getName();
		if (o instanceof Map)
			return ((Map) o).getId();
		return o.eClass().getName();
	}

	/** The fields that the expression names, recorded as usages of the fields. */
	private List<RSourceItem> parse(IExpression e) {
		List<RSourceItem> res = new ArrayList<>();
		Matcher m = FIELD_REFERENCE.matcher(e.getExpression());
		while (m.find()) {
			if (m.group(1) == null)
				continue;
			IContainer c = aliases.get(m.group(1).toUpperCase());
			ILogicalField f = c == null ? null : findField(c, m.group(2));
			if (f == null) {
				errors.add((c == null ? "The alias " + m.group(1) : "The field " + m.group()) + " of the expression '"
						+ e.getExpression() + "' does not exist in the mapping " + map.getId());
				continue;
			}
			RSourceItem item = (RSourceItem) references.get(f);
			if (!res.contains(item))
				res.add(item);
		}
		return res;
	}

	void addUsage(RSourceItem item, RUsage usage) {
		usages.computeIfAbsent((ILogicalField) item.getDataModel(), k -> new ArrayList<>()).add(usage);
	}

	private static ILogicalField findField(IContainer c, String name) {
		for (ILogicalField f : c.getLogicalField())
			if (name.equalsIgnoreCase(f.getName()))
				return f;
		return null;
	}

	public IMapAPI getAPI() {
		return api;
	}

	public RMap getRMap() {
		return rMap;
	}

	public List<String> getErrors() {
		return errors;
	}

	public RItem getReference(EObject item) {
		return references.get(item);
	}

	Collection<RUsage> getUsage(ILogicalField f) {
		return usages.getOrDefault(f, List.of());
	}

	Map getMap() {
		return map;
	}

	/** The data set of a container; of a clause: the one of its left container (join) or first named container. */
	public DataSet getDataSet(EObject item) {
		if (item instanceof IContainer)
			return dataSets.get(item);
		if (item instanceof Join)
			return dataSets.get(((Join) item).getLeft());
		RItem ref = references.get(item);
		if (ref instanceof RUsage) {
			IContainer own = item instanceof TargetFilter ? (IContainer) item.eContainer() : null;
			for (RSourceItem i : ((RUsage) ref).getRealSourceRef()) {
				IContainer c = (IContainer) i.getDataModel().eContainer();
				if (c != own)
					return dataSets.get(c);
			}
			if (own != null)
				return dataSets.get(own);
		}
		return null;
	}

	/**
	 * The data sets that feed the set of the target container: the ones of the containers that its expressions and
	 * target filters name, with all the data sets joined to them.
	 */
	public Collection<DataSet> getDataSetInputs(SetDescriptor descriptor) {
		IContainer target = (IContainer) descriptor.eContainer();
		Set<DataSet> res = new LinkedHashSet<>();
		List<IExpression> expressions = new ArrayList<>();
		for (ILogicalField f : target.getLogicalField()) {
			Expression e = f.getExpression(descriptor);
			if (e != null)
				expressions.add(e);
		}
		expressions.addAll(target.getTargetFilter());
		for (IExpression e : expressions)
			for (RSourceItem i : ((RUsage) references.get(e)).getRealSourceRef()) {
				IContainer c = (IContainer) i.getDataModel().eContainer();
				if (c != target)
					addJoined(dataSets.get(c), res);
			}
		return res;
	}

	private static void addJoined(DataSet ds, Set<DataSet> res) {
		if (ds == null || !res.add(ds))
			return;
		ds.getParent().forEach(p -> addJoined(p, res));
		ds.getChild().forEach(c -> addJoined(c, res));
	}

	/** The type of a template, from the first letter of its name and the kind of its target. */
	RTemplate.Type getTemplateType(Template t) {
		String name = t.getName() == null ? "" : t.getName();
		for (RTemplate.Type type : new RTemplate.Type[] { RTemplate.Type.LOAD, RTemplate.Type.REJECT })
			if (name.startsWith(type.getMappingTemplateNamePrefix()))
				return type;
		IContainer target = t.getTarget().isEmpty() ? null : t.getTarget().get(0);
		if (target instanceof Query)
			return RTemplate.Type.STAGING;
		if (target instanceof ISerde)
			return RTemplate.Type.SERDE;
		return RTemplate.Type.INTEGRATION;
	}

	/** The metadata node of a container (its staging area's when asked and it has one). */
	static MdNode mdNode(IContainer c, boolean staging) {
		EObject node = staging && c.hasStagingArea() ? c.getStagingArea() : c instanceof IMetaData ? ((IMetaData) c).getRef() : null;
		return node instanceof MdNode ? (MdNode) node : null;
	}
}
