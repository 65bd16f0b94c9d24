package com.zenriza.map;

import com.zenriza.map.ref.RClause;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a join, filter or operator condition. */
public interface Clause extends MapModelItem, IExpression, IReferencable<RClause> {

	JoinLocation getLocation();

	boolean isEnable();

	/** The data set the clause belongs to (the one of the first container its expression names). */
	DataSet getDataSet();
}
