package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: the type of a parameter. */
public enum ParameterType implements Enumerator {

	STRING(0, "STRING"),
	INTEGER(1, "INTEGER"),
	BOOLEAN(2, "BOOLEAN"),
	FLOAT(3, "FLOAT"),
	DATE(4, "DATE");

	private final int value;
	private final String literal;

	ParameterType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	/** The value of that name, or null. */
	public static ParameterType getByName(String name) {
		for (ParameterType v : values())
			if (v.name().equals(name))
				return v;
		return null;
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
