/*
 * Holds a list of heap items plus a start, an end and a count supplied by the caller. The error
 * constructor leaves all three at zero.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.HeapItem;

import java.util.List;

public class RangedItemList extends ResponseWithItems {
    private long start;
    private long end;
    private int count;

    public RangedItemList(List<HeapItem> list, long j, long j2, int i) {
        super(list);
        this.start = j;
        this.end = j2;
        this.count = i;
    }

    public RangedItemList(Throwable th) {
        super(th);
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    public int getCount() {
        return this.count;
    }
}
