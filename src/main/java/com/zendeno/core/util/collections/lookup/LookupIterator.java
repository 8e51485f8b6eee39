package com.zendeno.core.util.collections.lookup;

/**
 * Cursor over an ObjectLookup: call next before reading key and value.
 */
public interface LookupIterator<T> {
	boolean hasNext();

	void next();

	long getKey();

	T getValue();

	/**
	 * Removes the entry that the last next call moved to.
	 */
	void remove();
}
