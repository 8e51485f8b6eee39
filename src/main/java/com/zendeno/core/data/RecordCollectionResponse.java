/*
 * Holds monitor records with two caller-supplied flags, trimmed and hasMore. It is built in memory
 * and is neither streamable nor compound.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap.MonitorRecord;

import java.util.Collection;
import java.util.Collections;

public class RecordCollectionResponse extends ProfilingData {
    private Collection<MonitorRecord> records;
    private boolean trimmed;
    private boolean hasMore;

    public RecordCollectionResponse(Collection<MonitorRecord> collection, boolean z, boolean z2) {
        this.records = collection;
        this.trimmed = z;
        this.hasMore = z2;
    }

    /**
     * The error form still keeps the trimmed flag and substitutes an empty list, so getRecords
     * does not return null. hasMore stays false.
     */
    public RecordCollectionResponse(Throwable th, boolean z) {
        super(th);
        this.trimmed = z;
        this.records = Collections.emptyList();
    }

    public Collection<MonitorRecord> getRecords() {
        return this.records;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    public boolean isTrimmed() {
        return this.trimmed;
    }

    public boolean hasMore() {
        return this.hasMore;
    }
}
