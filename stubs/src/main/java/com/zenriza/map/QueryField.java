package com.zenriza.map;

import com.torrimex.md.MdNode;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a field of a query. */
public interface QueryField extends ILogicalField, IMetaData {

	/** The metadata node of the field (its ref). */
	MdNode getMdNode();
}
