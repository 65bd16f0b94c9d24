package com.zenriza.map.ref;

/** Part of the stand-in for com.zenriza.map.ref: an item that expressions can name (a field, alias.name). */
public interface RSourceItem extends RItem {
}
