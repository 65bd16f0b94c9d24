package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a filter of a target container. */
public interface TargetFilter extends Clause {

	boolean isAggregate();
}
