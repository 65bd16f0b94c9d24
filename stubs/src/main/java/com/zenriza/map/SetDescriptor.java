package com.zenriza.map;

/** Part of the stand-in for the designer's mapping model com.zenriza.map: a set of expressions of a container. */
public interface SetDescriptor extends MapModelItem {

	String getLabel();
}
