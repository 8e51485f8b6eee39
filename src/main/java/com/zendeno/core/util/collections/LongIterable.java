package com.zendeno.core.util.collections;

/**
 * A collection of longs that can be iterated, counted and added to (SetIo reads into one).
 */
public interface LongIterable {
	LongIterator iterator();

	int size();

	/**
	 * Whether a duplicate is kept depends on the implementing class.
	 */
	boolean add(long value);
}
