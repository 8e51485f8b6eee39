/*
 * Stores longs in an array that doubles when full, with size counting the used slots; the iterator
 * reads the current array and size on each call, so values added during iteration are still
 * reached.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A growable list of longs.
 */
public class LongList {
    private long[] values = new long[10];
    private int size;

    public void add(long value) {
        // Starting at 10, capacity grows to 20, 40, 80; the copy keeps every earlier value at its
        // index.
        if (size == values.length) {
            values = Arrays.copyOf(values, values.length * 2);
        }
        values[size++] = value;
    }

    public int size() {
        return size;
    }

    /**
     * Iterates in insertion order.
     */
    public LongIterator iterator() {
        return new LongIterator() {
            private int next;

            public boolean hasNext() {
                return next < size;
            }

            public long next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return values[next++];
            }
        };
    }
}
