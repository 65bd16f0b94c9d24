package com.drarara.xdi.designer.core.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the designer's BidiMap (com.drarara.xdi.designer.core.collections): a map that also finds the key of a
 * value (each value has one key: putting a value again under another key moves it).
 */
public class BidiMap<K, V> {

	private final Map<K, V> to = new LinkedHashMap<>();
	private final Map<V, K> from = new LinkedHashMap<>();

	public V put(K key, V value) {
		V old = to.put(key, value);
		if (old != null)
			from.remove(old);
		K oldKey = from.put(value, key);
		if (oldKey != null && !oldKey.equals(key))
			to.remove(oldKey);
		return old;
	}

	public V get(Object key) {
		return to.get(key);
	}

	/** The value of the key. */
	public V getTo(Object key) {
		return to.get(key);
	}

	/** The key of the value. */
	public K getFrom(Object value) {
		return from.get(value);
	}

	public Set<K> keySet() {
		return to.keySet();
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return to.entrySet();
	}
}
