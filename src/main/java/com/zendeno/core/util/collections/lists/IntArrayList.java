/*
 * Keeps its elements in data[0..size), with the slots past size as spare capacity; get and set
 * check the index against size, not against the array length.
 */
package com.zendeno.core.util.collections.lists;

import com.zendeno.core.util.collections.errors.Exceptions;

import java.util.Arrays;

/**
 * Int list on a Java int array that doubles when full.
 */
public class IntArrayList extends AbstractIntList {
	protected int[] data;
	protected int size;

	public IntArrayList() {
		this(10);
	}

	public IntArrayList(int capacity) {
		if (capacity < 0)
			Exceptions.negativeArgument("capacity", String.valueOf(capacity));
		data = new int[capacity];
	}

	protected void ensureCapacity(int capacity) {
		if (capacity > data.length)
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2 + 1));
	}

	@Override
	public boolean add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
		return true;
	}

	@Override
	public int get(int index) {
		if (index < 0 || index >= size)
			Exceptions.indexOutOfBounds(index, 0, size - 1);
		return data[index];
	}

	@Override
	public int set(int index, int value) {
		int old = get(index);
		data[index] = value;
		return old;
	}

	@Override
	public int removeAt(int index) {
		int old = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return old;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void clear() {
		// Only size is reset; the array keeps its length for reuse.
		size = 0;
	}

	@Override
	public void trim() {
		data = Arrays.copyOf(data, size);
	}
}
