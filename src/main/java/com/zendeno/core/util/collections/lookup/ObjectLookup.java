/*
 * Contract for maps keyed by primitive long ids, implemented over a HashMap by
 * DefaultObjectLookup.
 */
package com.zendeno.core.util.collections.lookup;

import java.util.Collection;

/**
 * Map from long ids to objects.
 */
public interface ObjectLookup<T> {
	T get(long key);

	T put(long key, T value);

	T remove(long key);

	boolean containsKey(long key);

	int size();

	void clear();

	Collection<T> values();

	LookupIterator<T> iterator();
}
