package com.zenriza.gmf.proc;

import org.eclipse.emf.common.util.Enumerator;

/** Part of the stand-in for the designer's process model com.zenriza.gmf.proc: when a link is followed: on success (OK), failure (KO) or both (OKKO). */
public enum LinkType implements Enumerator {

	OK(0, "OK"),
	KO(1, "KO"),
	OKKO(2, "OK_KO");

	private final int value;
	private final String literal;

	LinkType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	/** The value of that name, or null. */
	public static LinkType getByName(String name) {
		for (LinkType v : values())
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
