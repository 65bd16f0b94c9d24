package com.zenriza.map.ref;

/** Part of the stand-in for com.zenriza.map.ref: the references of a join, filter or operator. */
public interface RClause extends RUsage {
}
