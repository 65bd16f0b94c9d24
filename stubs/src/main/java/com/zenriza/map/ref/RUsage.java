package com.zenriza.map.ref;

import org.eclipse.emf.common.util.EList;

/** Part of the stand-in for com.zenriza.map.ref: an expression or clause, and the fields its text names. */
public interface RUsage extends RItem {

	/** The fields that the expression names (alias.field), in the order they appear. */
	EList<RSourceItem> getRealSourceRef();
}
