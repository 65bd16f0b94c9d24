package com.zenriza.map.ref;

/**
 * Part of the stand-in for com.zenriza.map.ref: a field, with the type, size and precision of its metadata node
 * (its attributes type, size and digits).
 */
public interface RLogicalField extends RSourceItem {

	String getType();

	String getSize();

	String getPrecision();
}
