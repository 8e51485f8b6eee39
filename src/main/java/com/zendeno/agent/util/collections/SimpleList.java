package com.zendeno.agent.util.collections;

import java.util.ArrayDeque;

/**
 * A list in insertion order with an optional capacity. Once the capacity is reached, each add
 * drops the oldest element. A capacity of 0 or less means no bound.
 */
public class SimpleList<T> extends ArrayDeque<T> {
    private int capacity;

    public SimpleList() {
        this(0);
    }

    public SimpleList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(T element) {
        // A loop rather than a single drop, so a lowered capacity is enforced on the next add.
        // Capacity 3 with 5 elements drops 3 and ends with 3.
        while (capacity > 0 && size() >= capacity) {
            pollFirst();
        }
        // Only add trims. ArrayDeque's addLast, push and offer do not.
        return super.add(element);
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
