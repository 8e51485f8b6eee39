/*
 * Maps long keys to long values in three parallel arrays using open addressing. slot finds a key's
 * place and is shared by put, get and grow. put doubles the arrays before they pass three quarters
 * full. get answers 0 both for absent keys and for a stored 0, and the iterator walks used slots
 * in array order, not insertion order.
 */
package com.zendeno.core.util.collections.primitive;

import java.util.Arrays;

/**
 * LongMap with open addressing and linear probing; 0 for absent keys.
 */
public class LongHashMap implements LongMap {
	private long[] keys = new long[16];
	private long[] values = new long[16];
	private boolean[] used = new boolean[16];
	private int size;

	private int slot(long[] keys, boolean[] used, long key) {
		// Masking the sign bit keeps the index non-negative: key 17 hashes to 17 and starts at
		// slot 1 of 16. The forward walk always ends, because the load rule keeps a free slot.
		int i = (Long.hashCode(key) & 0x7fffffff) % keys.length;
		while (used[i] && keys[i] != key)
			i = (i + 1) % keys.length;
		return i;
	}

	@Override
	public void put(long key, long value) {
		int i = slot(keys, used, key);
		if (!used[i]) {
			// Inserting the 13th key into 16 slots gives 52 > 48, so the arrays double to 32
			// first. The slot is then searched again, since indices depend on the array length.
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

	public long get(long key) {
		int i = slot(keys, used, key);
		return used[i] ? values[i] : 0;
	}

	private void grow() {
		long[] oldKeys = keys, oldValues = values;
		boolean[] oldUsed = used;
		keys = new long[oldKeys.length * 2];
		values = new long[oldKeys.length * 2];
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

	@Override
	public int size() {
		return size;
	}

	public void clear() {
		// Only the used flags are reset; stale keys and values are ignored because slot checks
		// used before comparing keys.
		Arrays.fill(used, false);
		size = 0;
	}

	@Override
	public LongMapIterator iterator() {
		return new LongMapIterator() {
			int current = -1;
			int next = skip(0);

			int skip(int i) {
				while (i < used.length && !used[i])
					i++;
				return i;
			}

			@Override
			public boolean hasNext() {
				return next < used.length;
			}

			@Override
			public void next() {
				current = next;
				next = skip(next + 1);
			}

			@Override
			public long key() {
				return keys[current];
			}

			@Override
			public long value() {
				return values[current];
			}
		};
	}
}
