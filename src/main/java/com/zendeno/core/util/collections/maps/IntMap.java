package com.zendeno.core.util.collections.maps;

/**
 * Map from int keys to objects.
 */
public interface IntMap<V> {
	V get(int key);

	V put(int key, V value);

	int size();

	IntMapIterator<V> entries();

	/**
	 * iterator is an alias of entries, so implementations supply only entries.
	 */
	default IntMapIterator<V> iterator() {
		return entries();
	}
}
