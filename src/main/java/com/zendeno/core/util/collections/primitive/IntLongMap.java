package com.zendeno.core.util.collections.primitive;

/**
 * Map from int keys to long values; get answers 0 for absent keys.
 */
public interface IntLongMap {
	void put(int key, long value);

	long get(int key);

	int size();

	boolean isEmpty();

	void clear();

	IntLongIterator iterator();

	/**
	 * An alias of iterator; implementations need only supply iterator.
	 */
	default IntLongIterator cursor() {
		return iterator();
	}
}
