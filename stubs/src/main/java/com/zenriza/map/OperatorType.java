package com.zenriza.map;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Part of the stand-in for the designer's mapping model com.zenriza.map: how an operator filters by its data set
 * (the rows that exist, or do not exist, in it).
 */
public enum OperatorType implements Enumerator {

	EXISTS(0, "EXISTS"),
	NOT_EXISTS(1, "NOT EXISTS");

	private final int value;
	private final String literal;

	OperatorType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
