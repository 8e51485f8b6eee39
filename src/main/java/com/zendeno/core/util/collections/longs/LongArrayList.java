/*
 * Stores every added value in values[0..size) and keeps a separate open-addressing table, index,
 * over the distinct values to answer contains. add appends first and then probes the table; a
 * value not yet there gets its 1-based position recorded, so a table slot points at the value's
 * first occurrence, and distinct counts those slots to decide when the table grows. equals and
 * hashCode depend only on the value sequence.
 */
package com.zendeno.core.util.collections.longs;

import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.hash.IntHashFunction;
import com.zendeno.core.util.collections.hash.IntMath;
import com.zendeno.core.util.collections.lists.LongList;
import com.zendeno.core.util.collections.sets.LongSet;

import java.util.Arrays;
import java.util.Collection;

/**
 * Longs in insertion order; add always appends, so the list may hold duplicates. contains is
 * answered from a hash index of the distinct values, so the list also serves as the long set
 * for 8-byte ids.
 */
public class LongArrayList implements LongSet, LongList {
	private final IntHashFunction hashFunction;
	private final double loadFactor;
	private long[] values;
	private int size;
	/** Hash index of the distinct values: slot holds position + 1 in values, 0 when empty. */
	private int[] index;
	private int distinct;

	public LongArrayList() {
		this(null, 16, 0.75, 0);
	}

	public LongArrayList(int capacity) {
		this(null, capacity, 0.75, 0);
	}

	public LongArrayList(Collection<Long> values) {
		this();
		for (Long value : values)
			add(value);
	}

	public LongArrayList(LongIterable values) {
		this();
		for (LongIterator it = values.iterator(); it.hasNext();)
			add(it.next());
	}

	/**
	 * hashType is accepted for the shape of the 4-byte set's constructor and not used.
	 */
	public LongArrayList(IntHashFunction hashFunction, int capacity, double loadFactor, int hashType) {
		this.hashFunction = hashFunction;
		this.loadFactor = loadFactor;
		this.values = new long[Math.max(capacity, 4)];
		// With the default capacity 16 and load factor 0.75, the table starts at (int) (16 / 0.75)
		// + 1 = 22 slots, and never at fewer than 8.
		this.index = new int[Math.max((int) (capacity / loadFactor) + 1, 8)];
	}

	private int slot(long value, int[] table) {
		// Folds the high 32 bits onto the low ones: 0x0000000100000002 gives 1 ^ 2 = 3, which
		// lands in slot 3 of a 22-slot table when there is no hash function.
		int h = (int) (value ^ (value >>> 32));
		if (hashFunction != null)
			h = hashFunction.hash(h);
		int i = IntMath.nonNegative(h) % table.length;
		// Linear probing stops at an empty slot or at the slot whose stored position holds this
		// value, so the result is either the value's own slot or the place it would be inserted.
		while (table[i] != 0 && values[table[i] - 1] != value)
			i = (i + 1) % table.length;
		return i;
	}

	@Override
	public boolean add(long value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
		int i = slot(value, index);
		if (index[i] == 0) {
			index[i] = size;
			// Rehashing starts when distinct exceeds length * loadFactor: in a 22-slot table at
			// 0.75, the 17th distinct value grows the table to 45 slots.
			if (++distinct > index.length * loadFactor)
				rehash(index.length * 2 + 1);
		}
		return true;
	}

	private void rehash(int length) {
		int[] table = new int[length];
		for (int pos : index)
			if (pos != 0)
				table[slot(values[pos - 1], table)] = pos;
		index = table;
	}

	@Override
	public boolean contains(long value) {
		return index[slot(value, index)] != 0;
	}

	@Override
	public long get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException(i + " >= " + size);
		return values[i];
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void clear() {
		size = 0;
		distinct = 0;
		Arrays.fill(index, 0);
	}

	@Override
	public long[] toArray() {
		return Arrays.copyOf(values, size);
	}

	@Override
	public LongIterator iterator() {
		return new LongIterator() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public long next() {
				return values[next++];
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongList))
			return false;
		return Arrays.equals(toArray(), ((LongList) o).toArray());
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = 0; i < size; i++)
			h = 31 * h + Long.hashCode(values[i]);
		return h;
	}
}
