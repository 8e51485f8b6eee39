/*
 * Maps long keys to int values in parallel arrays with linear probing, the same scheme as
 * LongHashMap. get answers 0 when slot stops at an unused index. put fills a free slot, growing
 * the arrays first if needed.
 */
package com.zendeno.core.util.collections.primitive;

/**
 * LongIntMap with open addressing and linear probing.
 */
public class LongIntHashMap implements LongIntMap {
	private long[] keys = new long[16];
	private int[] values = new int[16];
	private boolean[] used = new boolean[16];
	private int size;

	private static int slot(long[] keys, boolean[] used, long key) {
		int i = (Long.hashCode(key) & 0x7fffffff) % keys.length;
		while (used[i] && keys[i] != key)
			i = (i + 1) % keys.length;
		return i;
	}

	@Override
	public int get(long key) {
		int i = slot(keys, used, key);
		return used[i] ? values[i] : 0;
	}

	@Override
	public void put(long key, int value) {
		int i = slot(keys, used, key);
		if (!used[i]) {
			// The table doubles before it would pass three quarters full, for example on the 13th
			// key of 16 slots. The slot is searched again in the new arrays.
			if ((size + 1) * 4 > keys.length * 3) {
				grow();
				i = slot(keys, used, key);
			}
			used[i] = true;
			keys[i] = key;
			size++;
		}
		values[i] = value;
	}

	private void grow() {
		long[] oldKeys = keys;
		int[] oldValues = values;
		boolean[] oldUsed = used;
		keys = new long[oldKeys.length * 2];
		values = new int[oldKeys.length * 2];
		used = new boolean[oldKeys.length * 2];
		for (int j = 0; j < oldKeys.length; j++) {
			if (oldUsed[j]) {
				int i = slot(keys, used, oldKeys[j]);
				used[i] = true;
				keys[i] = oldKeys[j];
				values[i] = oldValues[j];
			}
		}
	}
}
