package com.zenriza.map.ref;

/** Part of the stand-in for com.zenriza.map.ref: the references of an expression of a field. */
public interface RExpression extends RUsage {
}
