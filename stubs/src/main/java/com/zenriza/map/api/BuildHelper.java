package com.zenriza.map.api;

import com.zenriza.map.IExpression;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RUsage;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;

/**
 * Part of the stand-in for the designer's mapping API (com.zenriza.map.api): what the builders of a mapping ask on its
 * expressions.
 */
public class BuildHelper {

	private final IMapAPI api;
	private final RefRelationHelper refRelationHelper;

	public BuildHelper(IMapAPI api, RefRelationHelper refRelationHelper) {
		this.api = api;
		this.refRelationHelper = refRelationHelper;
	}

	public IMapAPI getMapAPI() {
		return api;
	}

	public RefRelationHelper getRefRelationHelperfHelper() {
		return refRelationHelper;
	}

	/** The fields that the expression or clause names. */
	public Collection<RSourceItem> getSourceRef(Object item) {
		Object ref = RefRelationHelper.referenceOf(item);
		return ref instanceof RUsage ? ((RUsage) ref).getRealSourceRef() : Collections.emptyList();
	}

	/**
	 * The expression in the internal form of the builders: each field it names (alias.field) written ${full path}$;
	 * null for no expression.
	 */
	public String getInternalExpression(IExpression expression) {
		if (expression == null || expression.getExpression() == null)
			return null;
		String text = expression.getExpression();
		java.util.Map<String, ILogicalField> named = new java.util.HashMap<>();
		for (RSourceItem i : getSourceRef(expression))
			if (i.getDataModel() instanceof ILogicalField)
				named.put(((ILogicalField) i.getDataModel()).getFullPath().toUpperCase(), (ILogicalField) i.getDataModel());
		StringBuilder b = new StringBuilder();
		Matcher m = com.zenriza.map.impl.MapResolver.FIELD_REFERENCE.matcher(text);
		int last = 0;
		while (m.find()) {
			if (m.group(1) == null)
				continue;
			ILogicalField f = named.get((m.group(1) + "." + m.group(2)).toUpperCase());
			if (f == null)
				continue;
			b.append(text, last, m.start()).append("${").append(f.getFullPath()).append("}$");
			last = m.end();
		}
		return b.append(text.substring(last)).toString();
	}
}
