/*
 * Plain holder for one connection: its name, type, a property map and a set of transaction names;
 * the getters return the live collections, so callers can modify them.
 */
package com.zenriza.engine.main.action.statics;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionStore {
	public String name;
	public String type;
	Map<String, String> properties = new HashMap<String, String>();
	Set<String> transactions = new HashSet<String>();

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public Collection<String> getTransactions() {
		return this.transactions;
	}

}
