/*
 * Wraps an IntHashSet and forwards every ReferenceCursor call to it unchanged. The only additions
 * are choosing a capacity policy after construction and closing the wrapped set.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;

public class ConfiguredIntSet implements ReferenceCursor, AutoCloseable {


    /**
     * final, so configure changes the policy on this one instance rather than replacing it.
     */
    private final IntHashSet delegate;

    public ConfiguredIntSet() {
        delegate = new IntHashSet();
    }

    public ConfiguredIntSet(int initialCapacity) {
        delegate = new IntHashSet(initialCapacity);
    }

    /**
     * Returns this so a policy can be set right after construction, as in new
     * ConfiguredIntSet(64).configure(policy).
     */
    public ConfiguredIntSet configure(IntHashSet.CapacityPolicy policy) {
        this.delegate.setCapacityPolicy(policy);
        return this;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public void insert(int value) {
        // insert discards whether the value was new; addIfAbsent below returns that same result
        // from IntHashSet.add.
        delegate.add(value);
    }

    @Override
    public boolean addIfAbsent(int i) {
        return delegate.add(i);
    }

    @Override
    public boolean addAll(IntCollection ints) {
        return delegate.addAll(ints);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean contains(int i) {
        return delegate.contains(i);
    }

    @Override
    public boolean containsAll(IntCollection ints) {
        return delegate.containsAll(ints);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public IntIterator iterator() {
        return delegate.iterator();
    }

    @Override
    public boolean remove(int i) {
        return delegate.remove(i);
    }

    @Override
    public boolean removeAll(IntCollection ints) {
        return delegate.removeAll(ints);
    }

    @Override
    public boolean retainAll(IntCollection ints) {
        return delegate.retainAll(ints);
    }

    @Override
    public int[] toArray() {
        return delegate.toArray();
    }

    @Override
    public int[] toArray(int[] ints) {
        return delegate.toArray(ints);
    }

    @Override
    public void trim() {
        delegate.trim();
    }

    @Override
    public void close() {
        // Forwarding close to IntHashSet is why this wrapper is AutoCloseable.
        this.delegate.close();
    }
}
