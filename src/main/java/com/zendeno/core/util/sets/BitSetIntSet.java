/*
 * Implements ReferenceCursor over a java.util.BitSet with one bit per member, so memory grows with
 * the largest value stored rather than with the count. Negative values are rejected by BitSet with
 * IndexOutOfBoundsException. addAll, remove and removeAll report true whether or not anything
 * changed, and retainAll and both toArray forms are unsupported.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.IntCollection;
import com.zendeno.core.util.collections.IntIterator;

import java.util.BitSet;

public class BitSetIntSet implements ReferenceCursor {

    private final BitSet bits;

    public BitSetIntSet() {
        bits = new BitSet();
    }

    public BitSetIntSet(int initialCapacity) {
        bits = new BitSet(initialCapacity);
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
        // BitSet computes cardinality by scanning its words on each call, so size is not constant
        // time.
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

            // current is both the search start and the last answer: hasNext moves it to the next
            // set bit at or after itself, and next returns it and steps past it. Each next must
            // therefore follow a hasNext. For {2, 5}: hasNext finds 2, next gives 2 (current 3),
            // hasNext finds 5, next gives 5, and hasNext then finds -1.
            int current = 0;

            @Override
            public boolean hasNext() {
                current = bits.nextSetBit(current);
                return current > -1;
            }

            @Override
            public int next() {
                return current++;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean remove(int i) {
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
        // Returns true only when the bit was previously clear.
        boolean absent = !bits.get(i);
        if (absent) {
            bits.set(i);
        }
        return absent;
    }
}
