/*
 * Reads live instance counts through the parent class, then a second group of class summaries from
 * the same stream, and exposes each group as a set of heap values.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.protocol.session.HeapValueSet;
import com.zendeno.core.heap.ClassSummary;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class HeapUsageResponse extends AbstractInstanceCounts implements RecordedHeapUsage {
    /**
     * Filled by readFrom. Calling readFrom again adds to the same set.
     */
    private Set<ClassSummary> heapRecords = new HashSet();

    public Set<ClassSummary> getHeapRecords() {
        return this.heapRecords;
    }

    @Override
    public void readFrom(DataReader dataReader, int i) throws IOException {
        super.readFrom(dataReader, i);
        readInstanceCounts(dataReader, this.heapRecords, i);
    }

    /**
     * The GC values come from heapRecords, while the live values below come from the parent's
     * instance counts.
     */
    @Override
    public Set<HeapValue> getHeapValuesGC() {
        return new HeapValueSet(getHeapRecords());
    }

    @Override
    public Set<HeapValue> getHeapValuesLive() {
        return new HeapValueSet(getInstanceCounts());
    }
}
