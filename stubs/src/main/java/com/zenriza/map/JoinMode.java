package com.zenriza.map;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: how a join is written (DEFAULT: as the technology writes it). */
public enum JoinMode implements Enumerator {

	DEFAULT(0, "DEFAULT"),
	ANSI(1, "ANSI"),
	ORACLE(2, "ORACLE");

	private final int value;
	private final String literal;

	JoinMode(int value, String literal) {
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
