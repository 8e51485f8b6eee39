/*
 * Map with long keys, stored in a HashIntMap under those keys cast to int. Keys that share their
 * low 32 bits therefore address the same entry. The entries adapter forwards to the int map's
 * iterator and widens each key back to long, and values pass through untouched.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.lookup.AbstractLongKeyMap;
import com.zendeno.core.util.collections.maps.HashIntMap;
import com.zendeno.core.util.collections.maps.IntMapIterator;
import com.zendeno.core.util.collections.lookup.LookupIterator;
import com.zendeno.core.util.collections.sets.LongSet;

import java.util.Collection;

public class LongKeyMap<T> extends AbstractLongKeyMap<T> {
	
	private HashIntMap<T> set = new HashIntMap<T>();

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public boolean containsKey(long key) {
		return set.containsKey((int) key);
	}

	@Override
	public boolean containsValue(Object object) {
		return set.containsValue(object);
	}

	@Override
	public LookupIterator<T> entries() {
		final IntMapIterator<T> it = set.entries();
		return new LookupIterator<T>() {
			@Override public boolean hasNext() {
				return it.hasNext();
			}

			@Override public void next() {
				it.next();
			}

			@Override public void remove() {
				it.remove();
			}

			@Override public long getKey() {
				// The int key is widened, so every key read back lies in int range.
				return it.getKey();
			}

			@Override public T getValue() {
				return it.getValue();
			}};
	}

	@Override
	public T get(long key) {
		return set.get((int) key);
	}

	@Override
	public LongSet keySet() {
		return new LongHashSet(set.keySet());
	}

	@Override
	public T put(long key, T object) {
		return set.put((int) key, object);
	}

	@Override
	public T remove(long key) {
		return set.remove((int) key);
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public Collection<T> values() {
		return set.values();
	}

}
