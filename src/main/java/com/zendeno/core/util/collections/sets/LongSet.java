package com.zendeno.core.util.collections.sets;

import com.zendeno.core.util.collections.LongIterable;

/**
 * A set of longs.
 */
public interface LongSet extends LongIterable {
	/**
	 * Tests membership of one value; iteration comes from LongIterable.
	 */
	boolean contains(long value);
}
