/*
 * Keeps two HashMaps in step so a value can be looked up by key and a key by value, with each
 * mutator updating both directions.
 */
package com.drarara.xdi.license.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// Methods ending in "I" work on the inverse (value to key) direction.
public class BidiMap<K,V> {

	Map<V,K> inverseMap = new HashMap<>();
	Map<K,V> map = new HashMap<>();

	public Collection<V> values(){
		return map.values();
	}

	public Collection<K> valuesI() {
		return inverseMap.values();
	}

	public V put(K key, V value){
		// Put("a",1) then put("a",2) drops the stale 1→"a" inverse entry before adding 2→"a".
		if (this.map.containsKey(key)) this.inverseMap.remove(this.map.get(key), key);
		this.inverseMap.put(value, key);
		return this.map.put(key, value);
	}

	public V remove(K k) {
		V v = this.map.remove(k);
		// The two-argument remove deletes only an exact pair, so an absent key changes nothing
		// here.
		this.inverseMap.remove(v, k);
		return v;
	}

	public K removeI(V v) {
		K k = this.inverseMap.remove(v);
		// Likewise, the forward entry goes only if k still maps to v.
		this.map.remove(k, v);
		return k;
	}

	public V get(Object k) {
		return this.map.get(k);
	}

	public K getI(Object v) {
		return this.inverseMap.get(v);
	}

	public void clear() {
		this.map.clear();
		this.inverseMap.clear();
	}
}
