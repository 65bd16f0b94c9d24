package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a join of two containers. */
public interface Join extends Clause {

	IContainer getLeft();

	IContainer getRight();

	JoinType getJoinType();

	JoinMode getJoinMode();

	Integer getOrder();
}
