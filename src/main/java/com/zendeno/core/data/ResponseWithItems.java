/*
 * Base for profiling data that carries a fixed list of heap items and is neither streamable nor
 * compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.HeapItem;

import java.util.Collections;
import java.util.List;

abstract public class ResponseWithItems extends ProfilingData {

    private List<HeapItem> items;

    public ResponseWithItems(List<HeapItem> items) {
        this.items = items;
    }

    /**
     * Error form: the throwable goes to the base class, and getItems returns an empty immutable
     * list rather than null.
     */
    protected ResponseWithItems(Throwable t) {
        super(t);
        items = Collections.emptyList();
    }

    public List<HeapItem> getItems() {
        return items;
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
