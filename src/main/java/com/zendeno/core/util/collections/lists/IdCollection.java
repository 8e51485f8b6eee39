package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.IntCollection;

/**
 * A collection of ids in insertion order.
 */
public interface IdCollection extends IntCollection {
	int get(int index);

	/**
	 * In IdTree this is the same as get, with its bounds check.
	 */
	int valueAt(int index);
}
