package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a set operator filtering by a data set. */
public interface Operator extends Clause {

	OperatorType getType();

	DataSet getFilteringDataSet();
}
