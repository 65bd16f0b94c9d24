package com.torrimex.tech;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Stand-in for the designer's technology model (com.torrimex.tech, an EMF model of the maker's that can't be had):
 * the type of a property's values.
 */
public enum PropertyType implements Enumerator {
	STRING(0, "STRING", "string"),
	INTEGER(1, "INTEGER", "integer"),
	BOOLEAN(2, "BOOLEAN", "boolean"),
	REFERENCE(3, "REFERENCE", "reference");

	private final int value;
	private final String name;
	private final String literal;

	PropertyType(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** The constant of that literal, or null. */
	public static PropertyType get(String literal) {
		for (PropertyType v : values()) {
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
