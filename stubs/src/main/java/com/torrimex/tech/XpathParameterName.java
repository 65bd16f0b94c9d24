package com.torrimex.tech;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had):
 * the name of an XPath expression's parameter.
 */
public enum XpathParameterName implements Enumerator {
	P1(0, "P1", "p1"),
	P2(1, "P2", "p2"),
	P3(2, "P3", "p3");

	private final int value;
	private final String name;
	private final String literal;

	XpathParameterName(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** The constant of that literal, or null. */
	public static XpathParameterName get(String literal) {
		for (XpathParameterName v : values()) {
			if (v.literal.equals(literal)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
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
