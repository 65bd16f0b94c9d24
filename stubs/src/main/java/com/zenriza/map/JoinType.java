package com.zenriza.map;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: the type of a join. */
public enum JoinType implements Enumerator {

	INNER(0, "INNER"),
	LEFT(1, "LEFT"),
	RIGHT(2, "RIGHT"),
	FULL(3, "FULL"),
	CROSS(4, "CROSS");

	private final int value;
	private final String literal;

	JoinType(int value, String literal) {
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
