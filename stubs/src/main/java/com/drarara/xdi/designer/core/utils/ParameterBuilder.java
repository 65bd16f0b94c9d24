package com.drarara.xdi.designer.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the designer's ParameterBuilder (com.drarara.xdi.designer.core.utils): typed parameters handed to a
 * factory, set by key and read back by key.
 */
public interface ParameterBuilder<K, V> {

	ParameterBuilder<K, V> set(K key, V value);

	V get(K key);

	static <K, V> ParameterBuilder<K, V> create(Class<K> keyType, Class<V> valueType) {
		Map<K, V> values = new LinkedHashMap<>();
		return new ParameterBuilder<K, V>() {
			@Override
			public ParameterBuilder<K, V> set(K key, V value) {
				values.put(keyType.cast(key), valueType.cast(value));
				return this;
			}

			@Override
			public V get(K key) {
				return values.get(key);
			}
		};
	}
}
