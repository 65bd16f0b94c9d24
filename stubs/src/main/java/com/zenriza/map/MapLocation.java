package com.zenriza.map;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: where an expression is evaluated: on the sources, the work area (staging) or the target. */
public enum MapLocation implements Enumerator {

	SRC(0, "SRC"),
	WRK(1, "WRK"),
	TRG(2, "TRG");

	private final int value;
	private final String literal;

	MapLocation(int value, String literal) {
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
