package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.longs.LongArray;

/**
 * A list of longs; equal contents make equal lists, so lists can serve as map keys.
 */
public interface LongList extends LongArray {
	void clear();

	/**
	 * Content and order decide equality; the implementations compare these arrays.
	 */
	long[] toArray();
}
