package com.zenriza.engine.objects.data.baseobjects;

/**
 * A changeable int, kept in maps and lists where an Integer can't be changed in place.
 */
public class Int {
	public int value;

	public Int(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
