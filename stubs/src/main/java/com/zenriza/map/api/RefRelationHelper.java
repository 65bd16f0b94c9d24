package com.zenriza.map.api;

import com.zenriza.map.ILogicalField;
import com.zenriza.map.impl.MapResolver;
import com.zenriza.map.IReferencable;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RUsage;

import java.util.Collection;
import java.util.Collections;

/**
 * Part of the stand-in for the designer's mapping API (com.zenriza.map.api): the relations between the resolved
 * references, from a field to the expressions and clauses that name it.
 */
public class RefRelationHelper {

	/** The expressions and clauses of the mapping that name the item (a field). */
	public Collection<RUsage> getUsage(RSourceItem item) {
		if (item == null || !(item.getDataModel() instanceof ILogicalField))
			return Collections.emptyList();
		ILogicalField field = (ILogicalField) item.getDataModel();
		return MapResolver.of(field).getAPI().getUsage(field);
	}

	/** The resolved references of an item. */
	static Object referenceOf(Object item) {
		return item instanceof IReferencable ? ((IReferencable<?>) item).getMapReference() : null;
	}
}
