package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: who sees a metadata link of an action. */
public enum VisibilityType implements Enumerator {

	PARENT(0, "PARENT"),
	LOCAL(1, "LOCAL");

	private final int value;
	private final String literal;

	VisibilityType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	/** The value of that name, or null. */
	public static VisibilityType getByName(String name) {
		for (VisibilityType v : values())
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
