package com.zendeno.agent.util.collections.stats;

import java.util.Arrays;

/**
 * Passes the ids of a given array. The array is copied and sorted, so the caller's array is not
 * changed.
 */
public class LongArrayIdFilter implements IdFilter {
    private final long[] ids;

    public LongArrayIdFilter(long[] ids) {
        this.ids = ids.clone();
        Arrays.sort(this.ids);
    }

    public boolean contains(long id) {
        // binarySearch needs the sorted copy made in the constructor; duplicate ids in the input
        // do no harm.
        return Arrays.binarySearch(ids, id) >= 0;
    }
}
