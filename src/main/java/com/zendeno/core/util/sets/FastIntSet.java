/*
 * Offers the same set operations as BitSetIntSet, but the bits live in a WordBitSet whose words
 * sit in a NativeLongStore, and close releases that store. addAll, remove and removeAll report
 * true regardless of change, and retainAll and toArray are unsupported. The iterator reads one
 * element ahead, unlike BitSetIntSet's.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;

public class FastIntSet implements ReferenceCursor, AutoCloseable {

    private final WordBitSet bits;

    public FastIntSet() {
        bits = new WordBitSet();
    }

    public FastIntSet(int initialCapacity) {
        bits = new WordBitSet(initialCapacity);
    }

    @Override
    public boolean addAll(IntCollection ints) {
        IntIterator it = ints.iterator();
        while (it.hasNext()) {
            int next = it.next();
            bits.set(next);
        }
        return true;
    }

    @Override
    public int size() {
        return bits.cardinality();
    }

    @Override
    public void insert(int i) {
        bits.set(i);
    }

    @Override
    public void clear() {
        bits.clear();
    }

    @Override
    public boolean contains(int i) {
        return bits.get(i);
    }

    @Override
    public boolean containsAll(IntCollection ints) {
        IntIterator it = ints.iterator();
        while (it.hasNext()) {
            int next = it.next();
            if (!bits.get(next)) return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator() {

            // The first member is found when the iterator is created, searching from index 0, so
            // hasNext is a plain check that can be repeated freely.
            int current = nextSetBitAfter(-1);

            private int nextSetBitAfter(int i) {
                return bits.nextSetBit(i + 1);
            }

            @Override
            public boolean hasNext() {
                return current > -1;
            }

            @Override
            public int next() {
                // Returns the pre-fetched value and fetches the one after it. For {2, 5}: current
                // starts at 2, next gives 2 and sets 5, then next gives 5 and sets -1, which ends
                // hasNext.
                int next = current;
                current = nextSetBitAfter(next);
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean remove(int i) {
        // Always returns true, even if the bit was already clear; WordBitSet.clear ignores indexes
        // beyond its used words.
        bits.clear(i);
        return true;
    }

    @Override
    public boolean removeAll(IntCollection ints) {
        IntIterator it = ints.iterator();
        while (it.hasNext()) {
            int next = it.next();
            bits.clear(next);
        }
        return true;
    }

    @Override
    public boolean retainAll(IntCollection ints) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] toArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] toArray(int[] ints) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void trim() {
    }

    @Override
    public boolean addIfAbsent(int i) {
        boolean absent = !bits.get(i);
        if (absent) {
            bits.set(i);
        }
        return absent;
    }

    @Override
    public void close() {
        bits.close();
    }
}
