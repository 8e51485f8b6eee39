/*
 * Snapshot of a LongList taken from its toArray at construction; reads come from that array,
 * toArray hands out clones, and every mutator throws UnsupportedOperationException.
 */
package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.LongIterator;

import java.util.Arrays;

/**
 * A copy of a LongList that cannot be changed.
 */
public final class ImmutableLongList implements LongList {
	private final long[] values;

	public ImmutableLongList(LongList list) {
		values = list.toArray();
	}

	@Override
	public long get(int index) {
		return values[index];
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public long[] toArray() {
		return values.clone();
	}

	@Override
	public LongIterator iterator() {
		return new LongIterator() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < values.length;
			}

			@Override
			public long next() {
				return values[next++];
			}
		};
	}

	@Override
	public boolean add(long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongList))
			return false;
		// Any LongList with the same values in the same order is equal, whatever its class.
		return Arrays.equals(values, ((LongList) o).toArray());
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode uses the same 31-based formula as LongArrayList.hashCode, so equal lists
		// of the two classes hash alike.
		return Arrays.hashCode(values);
	}
}
