package com.zenriza.map;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: whether null values of a field are rejected (DEFAULT: when the column is mandatory). */
public enum RejectNullValueType implements Enumerator {

	DEFAULT(0, "DEFAULT"),
	TRUE(1, "TRUE"),
	FALSE(2, "FALSE");

	private final int value;
	private final String literal;

	RejectNullValueType(int value, String literal) {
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
