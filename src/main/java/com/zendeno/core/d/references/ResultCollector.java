/*
 * Collects, per reference key, how a target object is referenced, for ReferenceCollector's profile
 * query. Call setup once, then setIndex with each target before visiting its referrers. visit
 * keeps only references to the current target and passes them to store with their key's aggregate.
 * SetCollector stores the referrers, while CountingCollector stores the target once per key.
 */
package com.zendeno.core.d.references;

import com.zendeno.core.decode.HeapAnalysisSession;
import com.zendeno.core.decode.RecordInfo;
import com.zendeno.core.heap.EntryKey;
import com.zendeno.core.heap.MonitorRecord;
import com.zendeno.core.heap.ReferenceAggregate;
import com.zendeno.core.util.intcollection.IntFileStore;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class ResultCollector extends ReferenceVisitor {

    protected final IntFileStore scope;

    private Map<EntryKey, ReferenceAggregate> results;
    protected int currentIndex;
    protected boolean includeDirect;

    public ResultCollector(HeapAnalysisSession snapshot, IntFileStore scope) {
        super(snapshot);
        this.scope = scope;
    }

    public ResultCollector setup(Map<EntryKey, ReferenceAggregate> results, boolean includeDirect) {
        this.results = results;
        this.includeDirect = includeDirect;
        return this;
    }

    public void setIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public void visit(MonitorRecord record, Long item) throws IOException {
        // A null item from array content is kept without checking which element it is.
        if (item == null || item.intValue() == currentIndex) {
            if (record.getSource() != null && includeDirect) {
                // The record is replaced by what the outgoing-reference graph resolves for it, so
                // both the stored key and the source come from that result.
                record = getIndex().resolveMapEntry(record, true);
            }
            store(record.getInfo(), ReferenceCollector.getOrCreate(record.getInfo(), results), record.getSource());
        }
    }

    protected abstract void store(EntryKey key, ReferenceAggregate agg, RecordInfo ref) throws IOException;

    static class SetCollector extends ResultCollector {

        public SetCollector(HeapAnalysisSession snapshot, IntFileStore scope) {
            super(snapshot, scope);
        }

        @Override
        protected void store(EntryKey key, ReferenceAggregate agg, RecordInfo ref) throws IOException {
            agg.addRecord(ReferenceAggregate.AccumulationMode.SET, ref, snapshot, scope);
        }

    }

    static class CountingCollector extends ResultCollector {

        private ReferenceAggregate.AccumulationMode mode;
        private Set<EntryKey> seen = new HashSet<>();

        public CountingCollector(HeapAnalysisSession snapshot, IntFileStore scope, boolean fill) {
            super(snapshot, scope);
            // LIST keeps the target indexes so later filter passes can walk from them; COUNT only
            // counts.
            mode = fill ? ReferenceAggregate.AccumulationMode.LIST : ReferenceAggregate.AccumulationMode.COUNT;
        }

        @Override
        protected void store(EntryKey key, ReferenceAggregate agg, RecordInfo ref) throws IOException {
            // A target reached twice through the same key is added only once.
            if (seen.add(key)) {
                agg.addRecord(mode, snapshot.getItemData(currentIndex), snapshot, scope);
            }
        }

        @Override
        public void setIndex(int currentIndex) {
            super.setIndex(currentIndex);
            // Clearing here makes the once-per-key rule apply per target rather than across the
            // whole run.
            seen.clear();
        }

    }

}
