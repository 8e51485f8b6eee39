/*
 * Keeps keys, values and used flags in three parallel arrays of equal length and probes linearly
 * from the key modulo the length. put grows the table past three-quarters load, and remove
 * rebuilds it, so probe chains never contain gaps.
 */
package com.zendeno.core.util.collections.primitive;

import java.util.Arrays;

/**
 * IntLongMap with open addressing and linear probing.
 */
public class IntLongHashMap extends AbstractIntLongMap implements IntLongMap {
	private int[] keys = new int[16];
	private long[] values = new long[16];
	/**
	 * A separate flag marks occupied slots because 0 is a valid key.
	 */
	private boolean[] used = new boolean[16];
	private int size;

	private static int slot(int[] keys, boolean[] used, int key) {
		int i = (key & 0x7fffffff) % keys.length;
		while (used[i] && keys[i] != key)
			i = (i + 1) % keys.length;
		return i;
	}

	@Override
	public void put(int key, long value) {
		int i = slot(keys, used, key);
		if (!used[i]) {
			// Grows once the new key would push the load above 3/4: with 16 slots, the 13th key
			// (52 > 48) doubles the table to 32, and the slot must then be found again.
			if ((size + 1) * 4 > keys.length * 3) {
				rehash(keys.length * 2);
				i = slot(keys, used, key);
			}
			used[i] = true;
			keys[i] = key;
			size++;
		}
		values[i] = value;
	}

	@Override
	public long get(int key) {
		return getOrDefault(key, 0);
	}

	@Override
	public long getOrDefault(int key, long defaultValue) {
		int i = slot(keys, used, key);
		return used[i] ? values[i] : defaultValue;
	}

	/** Returns the removed value, 0 if there was none. The rest of the table is rehashed. */
	@Override
	public long remove(int key) {
		int i = slot(keys, used, key);
		if (!used[i])
			return 0;
		long old = values[i];
		used[i] = false;
		size--;
		// Rebuilding at the same length closes the gap: with keys 1 and 17 in 16 slots, 17 probes
		// past slot 1 into slot 2, and leaving slot 1 free would hide 17 from lookups.
		rehash(keys.length);
		return old;
	}

	private void rehash(int length) {
		int[] oldKeys = keys;
		long[] oldValues = values;
		boolean[] oldUsed = used;
		keys = new int[length];
		values = new long[length];
		used = new boolean[length];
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

	@Override
	public void clear() {
		// Only the flags are cleared; old keys and values stay in place but become unreachable.
		Arrays.fill(used, false);
		size = 0;
	}

	@Override
	public void trim() {
	}

	@Override
	public IntLongIterator iterator() {
		return new IntLongIterator() {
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
			public void advance() {
				current = next;
				next = skip(next + 1);
			}

			@Override
			public int key() {
				return keys[current];
			}

			@Override
			public long value() {
				return values[current];
			}
		};
	}
}
