package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: whether the next action waits for this link. */
public enum MandatoryType implements Enumerator {

	MANDATORY(0, "MANDATORY"),
	OPTIONAL(1, "OPTIONAL");

	private final int value;
	private final String literal;

	MandatoryType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	/** The value of that name, or null. */
	public static MandatoryType getByName(String name) {
		for (MandatoryType v : values())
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
