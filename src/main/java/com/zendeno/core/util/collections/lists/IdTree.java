package com.zendeno.core.util.collections.lists;

import java.util.Arrays;

/**
 * Growable list of ids, also usable as a dense map from index to value.
 */
public class IdTree extends IntArrayList implements IntWorkList, IdCollection {

	public IdTree() {
		super();
	}

	public IdTree(int capacity) {
		super(capacity);
	}

	@Override
	public int valueAt(int index) {
		return get(index);
	}

	@Override
	public void put(int index, int value) {
		if (index >= size) {
			ensureCapacity(index + 1);
			// The gap must be zeroed because clear leaves old values in data. put(5, 7) on size 2
			// leaves indexes 2 to 4 at 0.
			Arrays.fill(data, size, index, 0);
			size = index + 1;
		}
		data[index] = value;
	}

	@Override
	public int getOrDefault(int index, int defaultValue) {
		return index >= 0 && index < size ? data[index] : defaultValue;
	}
}
