package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.IntCollection;

/**
 * An int collection with index access.
 */
public interface IntList extends IntCollection {
	/**
	 * Valid indexes run from 0 to size() - 1; IntArrayList throws IndexOutOfBoundsException beyond
	 * them.
	 */
	int get(int index);

	/** Removes the element at index and returns it; the elements after it move down. */
	int removeAt(int index);
}
