package com.zendeno.core.util.collections.longs;

import com.zendeno.core.util.collections.LongIterable;

/**
 * Longs with index access.
 */
public interface LongArray extends LongIterable {
	/**
	 * Valid indexes run from 0 to size() - 1.
	 */
	long get(int index);
}
