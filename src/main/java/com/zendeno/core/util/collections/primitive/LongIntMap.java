package com.zendeno.core.util.collections.primitive;

/**
 * Map from long keys to int values; get answers 0 for absent keys.
 */
public interface LongIntMap {
	/**
	 * An absent key and a stored 0 both give 0.
	 */
	int get(long key);

	void put(long key, int value);
}
