/*
 * Holds a list of heap items together with the SortOrder used to produce it and a flag. It is
 * built in memory and is neither streamable nor compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.SortOrder;

import java.util.Collections;
import java.util.List;

public class FilteredItemList extends ProfilingData {
    private List<HeapItem> items;
    private SortOrder filter;
    private boolean flagged;

    public FilteredItemList(List<HeapItem> list, SortOrder sortOrder, boolean z) {
        this.items = list;
        this.filter = sortOrder;
        this.flagged = z;
    }

    public FilteredItemList(Throwable th) {
        super(th);
        // The error form gets an empty list, so getItems does not return null, but filter stays
        // null.
        this.items = Collections.emptyList();
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    public HeapItem getFirstItem() {
        // Throws IndexOutOfBoundsException when the list is empty, which includes the error form.
        return this.items.get(0);
    }

    public List<HeapItem> getItems() {
        return this.items;
    }

    public SortOrder getFilter() {
        return this.filter;
    }

    public boolean isFlagged() {
        return this.flagged;
    }
}
