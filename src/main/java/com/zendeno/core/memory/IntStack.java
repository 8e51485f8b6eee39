/*
 * Growable LIFO stack of primitive ints backed by an array that doubles when full and never
 * shrinks.
 */
package com.zendeno.core.memory;

public class IntStack {
    private int[] data;
    private int size;

    public IntStack() {
        this(16);
    }

    public IntStack(int capacity) {
        data = new int[capacity];
    }

    public final int pop() {
        // The caller must ensure the stack is not empty; index -1 throws
        // ArrayIndexOutOfBoundsException.
        return data[--size];
    }

    public final void push(int value) {
        if (size == data.length) {
            // full: double the capacity
            int newCapacity = Math.max(1, data.length << 1);
            int[] newData = new int[newCapacity];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        data[size++] = value;
    }

    public final int peek() {
        return data[size-1];
    }

    public final int count() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int capacity() {
        return data.length;
    }
}
