/*
 * Wraps a single heap item or an error; the error form leaves the item null, and the response is
 * neither streamable nor compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.HeapItem;

public class ThreadResponse extends ProfilingData {
    private HeapItem item;

    public ThreadResponse(HeapItem heapItem) {
        this.item = heapItem;
    }

    public ThreadResponse(Throwable th) {
        super(th);
    }

    public HeapItem getItem() {
        return this.item;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }
}
