package com.torrimex.md;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): the internal version of an md model (attribute internalVersion of its root node); models before 2.0.0 hold
 * empty values that mean "no value".
 */
public enum Version implements Enumerator {
	UNSPECIFIED(0, "UNSPECIFIED", "unspecified"),
	V100(1, "V100", "1.0.0"),
	V200(2, "V200", "2.0.0");

	private final int value;
	private final String name;
	private final String literal;

	Version(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** The version of that literal, or null. */
	public static Version get(String literal) {
		for (Version v : values()) {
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
