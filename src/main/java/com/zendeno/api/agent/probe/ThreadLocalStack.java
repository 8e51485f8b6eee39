package com.zendeno.api.agent.probe;

import java.util.ArrayList;

/**
 * A stack of its own for every thread.
 */
public class ThreadLocalStack<T> {

    private final ThreadLocal<ArrayList<T>> stacks = new ThreadLocal<ArrayList<T>>() {
        @Override
        protected ArrayList<T> initialValue() {
            // Each thread gets its own empty list on first use, so push never meets a null stack.
            return new ArrayList<T>();
        }
    };

    public void push(T element) {
        stacks.get().add(element);
    }

    /**
     * Throws IndexOutOfBoundsException when this thread's stack is empty.
     */
    public T pop() {
        ArrayList<T> stack = stacks.get();
        // Removes the element pushed last, so the order is last in, first out.
        return stack.remove(stack.size() - 1);
    }

    public boolean isEmpty() {
        return stacks.get().isEmpty();
    }
}
