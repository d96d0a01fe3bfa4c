/*
 * A read-only Map.Entry whose key and value are fixed at construction; setValue always throws
 * instead of changing anything.
 */
package de.sydevia.mobile.android.smslib.util;

import java.util.Map;

/**
 * A key and value pair that cannot be changed.
 */
public final class ImmutableEntry<K, V> implements Map.Entry<K, V> {

	private final K key;
	private final V value;

	/**
	 * Null keys and values are kept as given.
	 */
	public ImmutableEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		throw new UnsupportedOperationException("immutable");
	}
}
