package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.IntCollection;

/**
 * Int list that can also be used as a dense int-to-int map from index to value.
 */
public interface IntWorkList extends IntCollection {
	int get(int index);

	/** Sets the value at index, growing the list with zeros as needed. */
	void put(int index, int value);

	/**
	 * In IdTree, a negative or past-the-end index returns defaultValue instead of throwing.
	 */
	int getOrDefault(int index, int defaultValue);
}
