/*
 * Boxes each long key into a Long and delegates to a HashMap; the cursor wraps the map's entry
 * iterator, so removal through the cursor goes straight to the map.
 */
package com.zendeno.core.util.collections.lookup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ObjectLookup on a java.util.HashMap.
 */
public class DefaultObjectLookup<T> implements ObjectLookup<T> {
	private final HashMap<Long, T> map = new HashMap<>();

	@Override
	public T get(long key) {
		// Null means either a missing key or a key mapped to null; containsKey tells the two
		// apart.
		return map.get(key);
	}

	@Override
	public T put(long key, T value) {
		return map.put(key, value);
	}

	@Override
	public T remove(long key) {
		return map.remove(key);
	}

	@Override
	public boolean containsKey(long key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Collection<T> values() {
		// Returns the HashMap's live view, so removing from it removes mappings.
		return map.values();
	}

	@Override
	public LookupIterator<T> iterator() {
		final Iterator<Map.Entry<Long, T>> it = map.entrySet().iterator();
		return new LookupIterator<T>() {
			Map.Entry<Long, T> current;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public void next() {
				current = it.next();
			}

			@Override
			public long getKey() {
				// Valid only after next has been called; current is null before that.
				return current.getKey();
			}

			@Override
			public T getValue() {
				return current.getValue();
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}
}
