package com.zendeno.core.util.collections.primitive;

/**
 * Map from long keys to long values.
 */
public interface LongMap {
	/**
	 * A later put with the same key replaces the stored value.
	 */
	void put(long key, long value);

	int size();

	LongMapIterator iterator();
}
