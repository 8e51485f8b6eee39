/*
 * Boxes int keys into Integer over a HashMap; iteration follows the HashMap's order, and the
 * entries cursor writes and removes through the map's own entries.
 */
package com.zendeno.core.util.collections.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * IntMap on a java.util.HashMap.
 */
public class HashIntMap<V> implements IntMap<V> {
	private final HashMap<Integer, V> map = new HashMap<>();

	@Override
	public V get(int key) {
		return map.get(key);
	}

	@Override
	public V put(int key, V value) {
		return map.put(key, value);
	}

	public V remove(int key) {
		return map.remove(key);
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	/** A copy of the keys, widened to long. */
	public Collection<Long> keySet() {
		// Presized to the entry count; adding to or removing from the returned list leaves the map
		// alone.
		Collection<Long> keys = new ArrayList<>(map.size());
		for (Integer key : map.keySet())
			keys.add((long) key);
		return keys;
	}

	public Collection<V> values() {
		// Live view backed by the map.
		return map.values();
	}

	@Override
	public IntMapIterator<V> entries() {
		final Iterator<Map.Entry<Integer, V>> it = map.entrySet().iterator();
		return new IntMapIterator<V>() {
			Map.Entry<Integer, V> current;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public void next() {
				current = it.next();
			}

			@Override
			public int key() {
				return current.getKey();
			}

			@Override
			public V value() {
				return current.getValue();
			}

			@Override
			public void setValue(V value) {
				// Changes the mapping in place without a structural change, so the walk can go on.
				current.setValue(value);
			}

			@Override
			public void remove() {
				// Removes the entry most recently returned by next.
				it.remove();
			}
		};
	}
}
