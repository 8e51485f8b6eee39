/*
 * Picks an implementation for long sets, object lookups and int-to-long maps by ID width: IDSize 8
 * selects one family and every other value selects the other. createIntSet instead chooses between
 * a bit set and a delegating set from the expected size and the total count.
 */
package com.zendeno.core.util.sets;

import com.zendeno.core.util.collections.LongIterable;
import com.zendeno.core.util.collections.hash.DefaultIntHashFunction;
import com.zendeno.core.util.collections.longs.LongArrayList;
import com.zendeno.core.util.collections.lookup.DefaultObjectLookup;
import com.zendeno.core.util.collections.lookup.ObjectLookup;
import com.zendeno.core.util.collections.primitive.AbstractIntLongMap;
import com.zendeno.core.util.collections.primitive.IntLongHashMap;
import com.zendeno.core.util.collections.sets.LongSet;

import java.util.Collection;

public abstract class AllocationIdSetFactory {


    public static LongSet createLongSet(int IDSize) {
        if (IDSize == 8) {
            return new LongArrayList();
        } else {
            return new LongHashSet();
        }
    }

    /**
     * Passed only on the IDSize 8 path; the other set takes just a capacity and hashType.
     */
    private static final double LOAD_FACTOR = 0.75;

    public static LongSet createLongSetSized(int IDSize, int hashType, int size) {
        // For size 1000 this yields 1400 slots; the int cast drops any fraction, so size 3 gives
        // 4.
        int capacity = (int) (size / 0.7142857142857143); // capacity is 1.4 times the requested size
        if (IDSize == 8) {
            return new LongArrayList(DefaultIntHashFunction.INSTANCE, capacity, LOAD_FACTOR, hashType);
        } else {
            return new LongHashSet(capacity, hashType);
        }
    }

    public static LongSet createLongSetFrom(int IDSize, Collection<Long> collection) {
        if (IDSize == 8) {
            return new LongArrayList(collection);
        } else {
            return new LongHashSet(collection);
        }
    }

    public static LongSet createLongSetCopyOf(int IDSize, LongIterable collection) {
        if (IDSize == 8) {
            return new LongArrayList(collection);
        } else {
            return new LongHashSet(collection);
        }
    }

    public static <T> ObjectLookup<T> createObjectMap(int IDSize) {
        if (IDSize == 8) {
            return new DefaultObjectLookup<>();
        } else {
            return new LongKeyMap<>();
        }
    }

    public static AbstractIntLongMap createIntMap(int IDSize) {
        if (IDSize == 8) {
            return new IntLongHashMap();
        } else {
            return new IntLongMap();
        }
    }

    // empty sets and sets dense relative to count use a bit set
    public static ReferenceCursor createIntSet(int size, int count) {
        // count / 50 is integer division, so size must exceed 2% of count. With count 1000 the cut
        // is 20: size 21 gets a bit set and size 15 gets a DelegatingIntSet presized to 15. Below
        // count 50 the cut is 0, so any non-zero size gets a bit set.
        if (size == 0) {
            return new BitSetIntSet();
        } else if (size > count / 50) {
            return new BitSetIntSet();
        } else if (size > 10) {
            return new DelegatingIntSet(size);
        } else {
            return new DelegatingIntSet();
        }
    }


}
