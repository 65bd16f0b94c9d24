package com.zenriza.engine.core.common.objects2;

/**
 * An alternative id of an action: the id, the name of the action and the
 * tool ("motor") that gave the id.
 */
public class IdDataExchange extends AbstractDataExchange implements IIdDataExchange {

	public IdDataExchange(String id, String name, String motor) {
		put("id", id);
		put("name", name);
		put("motor", motor);
	}
}
