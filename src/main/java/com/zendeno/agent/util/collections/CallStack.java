package com.zendeno.agent.util.collections;

import java.util.ArrayList;

/**
 * A stack that accepts null elements. pop and peek on an empty stack throw
 * IndexOutOfBoundsException.
 */
public class CallStack<T> {
    private final ArrayList<T> elements = new ArrayList<T>();

    public void push(T element) {
        elements.add(element);
    }

    public T pop() {
        // Removing the last element needs no shifting, so push and pop stay cheap.
        return elements.remove(elements.size() - 1);
    }

    public T peek() {
        // Leaves the stack unchanged.
        return elements.get(elements.size() - 1);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
