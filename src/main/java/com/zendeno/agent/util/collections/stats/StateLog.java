package com.zendeno.agent.util.collections.stats;

import java.util.Arrays;

/**
 * A growable list of bytes, one state per sample.
 */
public class StateLog {
    /**
     * Starts with room for 10 states; the array grows on demand after that.
     */
    private byte[] values = new byte[10];
    private int size;

    public void add(byte value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public byte get(int index) {
        checkIndex(index);
        return values[index];
    }

    public void set(int index, byte value) {
        checkIndex(index);
        values[index] = value;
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
            // Example: ten states fill the first array, and the eleventh add grows it to 20.
            values = Arrays.copyOf(values, Math.max(minCapacity, values.length * 2));
        }
    }

    public byte[] toArray() {
        // Returns a copy of the first size bytes, never the backing array itself.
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
