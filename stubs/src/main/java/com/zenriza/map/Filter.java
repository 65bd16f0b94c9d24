package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a filter on sources. */
public interface Filter extends Clause {

	boolean isAggregate();

	boolean isQualify();
}
