package com.zendeno.agent.util.collections.stats;

import java.util.Arrays;

/**
 * A growable list of ints. push and pop work on the end of the list, so it also serves as a
 * stack.
 */
public class IntList {
    private int[] values;
    private int size;

    public IntList() {
        // Starts with room for 10 values; the array grows on demand after that.
        this(10);
    }

    public IntList(int initialCapacity) {
        // A negative capacity throws NegativeArraySizeException here.
        values = new int[initialCapacity];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void push(int value) {
        add(value);
    }

    /**
     * Removes and returns the last element; an empty list throws IndexOutOfBoundsException.
     */
    public int pop() {
        // get checks the index first, so an empty list throws before size can drop below zero.
        int value = get(size - 1);
        size--;
        return value;
    }

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    public void set(int index, int value) {
        checkIndex(index);
        values[index] = value;
    }

    public int size() {
        return size;
    }

    public void clear() {
        // Keeps the backing array, so its capacity is reused after clearing.
        size = 0;
    }

    /**
     * Grows the backing array to at least minCapacity, and at least doubles it when it grows.
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            // Example: a full array of 10 grows to 20 when one more value is added, while
            // ensureCapacity(50) grows it straight to 50.
            values = Arrays.copyOf(values, Math.max(minCapacity, values.length * 2));
        }
    }

    public int[] toArray() {
        // Copies only the first size values, never the spare capacity.
        return Arrays.copyOf(values, size);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
